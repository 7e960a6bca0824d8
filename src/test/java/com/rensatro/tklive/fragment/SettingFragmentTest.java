/*
 * Drives one hosted SettingFragment through its actions in a single logged-in session: clearing
 * the cache, checking for an update, switching platform and logging out. The steps share one
 * fragment and one host activity. Each action that asks for confirmation must be followed by
 * confirm before the next row is clicked. Logout runs last because afterwards the stored token is
 * empty and the host is finishing.
 */
package com.rensatro.tklive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.landalin.updatemanager.UpdateManager;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.activity.LoginActivity;
import com.rensatro.tklive.activity.SwitchPlatformActivity;
import com.rensatro.tklive.util.CacheUtils;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SettingFragmentTest extends HomeTestBase {

    /**
     * Clicks btnPositive on whichever dialog Robolectric recorded last, with run(200) on both
     * sides of the click. The caller must have just opened a dialog that has that button;
     * otherwise the lookup gives null and the click throws.
     */
    private static void confirm() {
        run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        run(200);
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the string,
     * ignoring case. The check therefore passes whichever view in the dialog's window holds the
     * text.
     */
    private static boolean dialogShows(Dialog dialog, String text) {
        ArrayList<View> out = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    @Test
    public void settingsActionsClearCacheUpdateSwitchAndLogout() throws IOException {
        loginAnchor();
        SettingFragment fragment = host(new SettingFragment());
        // A 4096-byte file in the host's cache directory gives clearing something to delete, and
        // its existence is checked again after confirming.
        new FileOutputStream(new File(host.getCacheDir(), "old.bin")).write(new byte[4096]);
        View root = fragment.requireView();
        assertEquals("Anchor 0021", ((TextView) root.findViewById(R.id.tvUserName)).getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.tvVersion)).getText().toString().startsWith("v"));

        root.findViewById(R.id.flClearCache).performClick();
        confirm();
        assertEquals("缓存已清除", toastText());
        // The label is compared with a fresh CacheUtils.getCacheSize call rather than a fixed
        // string, so the check follows whatever format that method uses.
        assertEquals(CacheUtils.getCacheSize(host), ((TextView) root.findViewById(R.id.tvCacheSize)).getText().toString());
        assertTrue(!new File(host.getCacheDir(), "old.bin").exists());

        // The test server now reports version 99.0 with an apk under its own base URL, so the
        // click should find a newer version.
        server.setLatestVersion("99.0", "Faster rooms", server.baseUrl() + "app.apk");
        root.findViewById(R.id.flCheckUpdate).performClick();
        run(200);
        assertTrue(UpdateManager.hasNewVersion());
        assertTrue(dialogShows(ShadowDialog.getLatestDialog(), "发现新版本 99.0"));
        // The update dialog is closed here, so the logout confirmation is the newest dialog when
        // confirm looks it up.
        ShadowDialog.getLatestDialog().dismiss();

        assertEquals(View.VISIBLE, root.findViewById(R.id.flSwitchPlatform).getVisibility());
        root.findViewById(R.id.flSwitchPlatform).performClick();
        ShadowActivity.IntentForResult switchPlatform = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SwitchPlatformActivity.class.getName(), switchPlatform.intent.getComponent().getClassName());
        // The switch screen must be started for a result, and its request code must be exactly
        // 10112.
        assertEquals(10112, switchPlatform.requestCode);

        root.findViewById(R.id.flLogout).performClick();
        confirm();
        // With "x" as the fallback, these checks pass only if both keys hold an empty string
        // rather than returning the fallback.
        assertEquals("", PrefStore.getPref("token", "x"));
        assertEquals("", PrefStore.getPref("platform_id", "x"));
        Intent login = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must equal NEW_TASK | CLEAR_TOP exactly, so any extra flag on the login intent
        // fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
        assertTrue(host.isFinishing());
    }
}
