/*
 * Tests the identity check screen for a live room. The screen opens on its steps, a submit click
 * shows the input form, and a submit sends name and ID number to the server. On success a stored
 * flag is set and a button leads on to room editing. Blank input is stopped by toasts with no
 * request sent, and a rejected ID shows a failure view whose retry returns to the steps.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CertificationActivityTest extends HomeTestBase {

    private CertificationActivity open() {
        // Room 7 of merchant 101 is parsed from JSON and passed as the LiveInfo extra the screen
        // reads.
        LiveRoom room = GsonUtils.fromJson("{\"id\":\"7\",\"wid\":\"101\",\"group_id\":\"g7\"}", LiveRoom.class);
        Intent intent = new Intent().putExtra("LiveInfo", room);
        return Robolectric.buildActivity(CertificationActivity.class, intent.setClassName("com.wxbocai.live",
                CertificationActivity.class.getName())).setup().get();
    }

    /**
     * Fills both fields and submits, then runs the looper for 100 ms so replies, toasts and view
     * changes have happened before the caller asserts.
     */
    private static void submit(CertificationActivity screen, String name, String id) {
        ((EditText) screen.findViewById(R.id.etName)).setText(name);
        ((EditText) screen.findViewById(R.id.etIdNumber)).setText(id);
        screen.findViewById(R.id.btnSubmit).performClick();
        run(100);
    }

    @Test
    public void certificationSubmitStoresFlagAndStartsLive() {
        // The screen needs a logged-in anchor.
        loginAnchor();
        CertificationActivity screen = open();
        TextView submit = screen.findViewById(R.id.btnSubmit);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSteps).getVisibility());
        // On the steps view the submit button only reveals the input form; nothing is sent yet.
        submit.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutIdentityInput).getVisibility());

        // The test server accepts this ID, so the certification flag is stored as true.
        submit(screen, "Li Lei", "11010519491231002X");
        assertEquals("Li Lei", server.received("live/live-Authentication").get(0).get("name"));
        assertEquals(Boolean.TRUE, PrefStore.getPref("is_certificated", false));
        // Starting the live opens room editing in update mode for the same room and finishes this
        // screen.
        screen.findViewById(R.id.btnStartLive).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateLiveRoomActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isUpdate", false));
        assertEquals("7", ((LiveRoom) started.getParcelableExtra("LiveInfo")).getId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void formRulesFailureAndRetry() {
        loginAnchor();
        CertificationActivity screen = open();
        screen.findViewById(R.id.btnSubmit).performClick();
        // A name of only spaces counts as empty, so a toast appears and no request is sent.
        submit(screen, "   ", "11010519491231002X");
        assertEquals("请输入姓名", toastText());
        submit(screen, "Li Lei", " ");
        assertEquals("请输入身份证号", toastText());
        assertTrue(server.received("live/live-Authentication").isEmpty());

        // This ID is sent and rejected, so the failure view appears and the flag stays false.
        submit(screen, "Li Lei", "110105194912310021");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llFailedActions).getVisibility());
        assertEquals("认证失败", ((TextView) screen.findViewById(R.id.tvResult)).getText().toString());
        assertFalse(PrefStore.getPref("is_certificated", false));
        // Retry goes back to the steps and hides the result text.
        screen.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSteps).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvResult).getVisibility());
    }
}
