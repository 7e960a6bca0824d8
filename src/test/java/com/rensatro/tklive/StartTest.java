/*
 * Drives the app as a user starts it: the launch intent resolves to the login screen, a code is
 * sent and then entered, and the started Home intent carries the tab info from the login reply. A
 * second test checks that Home keeps one fragment per tab across switches. It also checks that
 * going offline and back online fetches the room list once more. screenshot renders a screen at a
 * fixed 1080×1920 size into a PNG file.
 */
package com.rensatro.tklive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rensatro.tklive.activity.HomeActivity;
import com.rensatro.tklive.activity.LoginActivity;
import com.rensatro.tklive.model.LoginInfo;
import com.rensatro.tklive.fragment.LiveRoomsFragment;
import com.rensatro.tklive.fragment.SettingFragment;
import com.rensatro.tklive.network.NetworkState;
import com.rensatro.tklive.util.PrefStore;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a user does: the manifest's launcher, login with a code, then Home with
 * the tabs the login reply allows. Each screen is also drawn to app/target/screens/*.png (the
 * README's start command runs this class).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherLogsInAndOpensHomeWithItsTabs() throws Exception {
        // The launch intent comes from the package manager, so the assertion below checks the
        // manifest's launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        screenshot(login, "login");

        ((EditText) login.findViewById(R.id.etPhone)).setText("13800000009");
        login.findViewById(R.id.btnSendCode).performClick();
        ((EditText) login.findViewById(R.id.etCode)).setText(server.lastCode("13800000009"));
        login.findViewById(R.id.btnLogin).performClick();
        // Runs the posted deliveries that follow the login reply, including the start of Home.
        idle();

        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home gets its tab layout as a parcelable extra taken from the login reply.
        LoginInfo.Extra tabs = home.getParcelableExtra("tabInfo");
        assertNotNull(tabs);
        Activity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle();
        BottomNavigationView nav = activity.findViewById(R.id.botNav);
        // The account used here yields four bottom tabs, and the live tab is selected first.
        assertEquals(4, nav.getMenu().size());
        assertEquals(R.id.live, nav.getSelectedItemId());
        screenshot(activity, "home");
    }

    @Test
    public void tabsKeepTheirFragmentsAndANetworkReturnReloadsTheRooms() {
        LoginInfo info = login("13800000010");
        PrefStore.userStore.saveLoginInfo(info);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("tabInfo", info.getTab());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        FragmentManager fm = home.getSupportFragmentManager();
        // Fragments are tagged with their class names, which is how the test finds the same
        // instances again.
        Fragment rooms = fm.findFragmentByTag(LiveRoomsFragment.class.getName());
        BottomNavigationView nav = home.findViewById(R.id.botNav);
        nav.setSelectedItemId(R.id.setting);
        idle();
        nav.setSelectedItemId(R.id.live);
        idle();
        // Getting the same instance back shows that switching tabs hides and shows fragments
        // rather than replacing them.
        assertSame(rooms, fm.findFragmentByTag(LiveRoomsFragment.class.getName()));
        assertTrue(rooms.isVisible());
        assertTrue(fm.findFragmentByTag(SettingFragment.class.getName()).isHidden());

        // Counts earlier room-list requests so the assertion below looks only at the reload.
        int requests = server.received("live/liveList-roomList").size();
        // Going to no network and then to Wi-Fi must cause exactly one more room-list request.
        home.onNetworkStateChanged(NetworkState.NONE);
        home.onNetworkStateChanged(NetworkState.WIFI);
        idle();
        assertEquals(requests + 1, server.received("live/liveList-roomList").size());
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact measure specs give the decor view the full screen size even though no real window
        // lays it out.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs leaves an existing directory as it
        // is.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
