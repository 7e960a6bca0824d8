/*
 * Switches the logged-in anchor between the two platforms the test server offers. Choosing the
 * already selected first row must only close the screen. Choosing the second row must log in there
 * with the same account and store the new platform id and name. It must also keep the HTTP base
 * URL on the test server and restart HomeActivity as a new, cleared task.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SwitchPlatformActivityTest extends HomeTestBase {

    @Test
    public void pickAnotherPlatformLogsInThereAndRestartsHome() {
        loginAnchor();
        Intent intent = new Intent().setClassName("com.wxbocai.live", SwitchPlatformActivity.class.getName());
        SwitchPlatformActivity screen = Robolectric.buildActivity(SwitchPlatformActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the current platform, so its selected tag is visible.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvSelectedTag).getVisibility());

        // Tapping the current platform finishes the screen and sends no switch request.
        row(list, 0).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(server.received("app/user/login-switch").isEmpty());

        // The first screen is finishing, so a new one is built to pick row 1.
        screen = Robolectric.buildActivity(SwitchPlatformActivity.class, intent).setup().get();
        row(screen.findViewById(R.id.recyclerView), 1).performClick();
        assertEquals("2", server.received("app/user/login-switch").get(0).get("platform_id"));
        assertEquals("13800000021", server.received("app/user/login-switch").get(0).get("account"));
        assertEquals("2", PrefStore.getPref("platform_id", ""));
        assertEquals("Second platform", PrefStore.getPref("platform_name", ""));
        // After the switch, the HTTP client must still point at the test server.
        assertEquals(server.baseUrl(), HttpManager.getInstance().getBaseUrl(null));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The exact flag pair is compared, so any extra flag on the home intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }
}
