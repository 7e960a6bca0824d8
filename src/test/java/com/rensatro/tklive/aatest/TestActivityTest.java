/*
 * Presses the test screen's buttons and reads the pusher's private pushing and paused flags by
 * reflection. This checks that pause has no effect before start, that start, pause and resume
 * update the flags, and that stop ends the push and finishes the screen.
 */
package com.rensatro.tklive.aatest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rensatro.tklive.AppTestBase;
import com.tencent.rtmp.TXLivePusher;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class TestActivityTest extends AppTestBase {

    private static boolean state(TXLivePusher pusher, String field) {
        // The field name must match a boolean field of the pusher class; getField returns its
        // value as the declared return type.
        return ReflectionHelpers.getField(pusher, field);
    }

    @Test
    public void pushStartsPausesResumesAndStops() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        TXLivePusher pusher = activity.pusher;
        // Pausing before any push must leave paused false.
        activity.findViewById(R.id.btnPause).performClick();
        assertFalse("pause does nothing before start", state(pusher, "paused"));

        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(state(pusher, "pushing"));
        activity.findViewById(R.id.btnPause).performClick();
        assertTrue(state(pusher, "paused"));
        activity.findViewById(R.id.btnResume).performClick();
        assertFalse(state(pusher, "paused"));

        // Stop both clears pushing and closes the screen.
        activity.findViewById(R.id.btnStop).performClick();
        assertFalse(state(pusher, "pushing"));
        assertTrue(activity.isFinishing());
    }
}
