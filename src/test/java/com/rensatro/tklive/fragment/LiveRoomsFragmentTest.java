/*
 * Checks the anchor's room list in LiveRoomsFragment, built by rooms() with its one isAnchor
 * argument, against the test server. It covers paging in tens, a failed load-more that keeps the
 * list, refresh, and which activity each row action starts. One test installs a package signed
 * like WeChat to check a room is shared there every time. The last sets account rights and checks
 * the create button and the home screen's live tab.
 */
package com.rensatro.tklive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.activity.CertificationActivity;
import com.rensatro.tklive.activity.CreateLiveRoomActivity;
import com.rensatro.tklive.activity.HomeActivity;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.activity.web.EditNoticeActivity;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.dialog.ShareDialog;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.model.LoginInfo;
import com.rensatro.tklive.util.PrefStore;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

public class LiveRoomsFragmentTest extends HomeTestBase {

    private static LiveRoomsFragment rooms(boolean isAnchor) {
        Bundle args = new Bundle();
        args.putBoolean("isAnchor", isAnchor);
        LiveRoomsFragment fragment = new LiveRoomsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Test
    public void anchorListsPagesRefreshesAndEntersRooms() throws InterruptedException {
        loginAnchor();
        // Twelve rooms make two pages: ten, then two.
        for (int i = 1; i <= 12; i++) {
            Map<String, String> form = new HashMap<>();
            form.put("wid", "101");
            form.put("title", "Room " + i);
            call(api().postLive(form));
        }
        LiveRoomsFragment fragment = host(rooms(true));
        View root = fragment.requireView();
        RecyclerView list = root.findViewById(R.id.recyclerView);
        assertEquals(10, list.getAdapter().getItemCount());
        // The newest room comes first, so "Room 12" tops the first page.
        assertEquals("Room 12", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnCreateLive).getVisibility());
        assertEquals("VIP3", LiveDataHolder.INSTANCE.getVipLev(3).getName());

        SmartRefreshLayout refresh = root.findViewById(R.id.refreshLayout);
        // The next list request fails with code 40000.
        server.failNext("live/liveList-roomList", 40000, "Busy");
        refresh.autoLoadMore();
        run(3000);
        // After the failed load-more, the layout is back to RefreshState.None rather than stuck
        // loading.
        assertEquals(com.scwang.smart.refresh.layout.constant.RefreshState.None, refresh.getState());
        refresh.autoLoadMore();
        run(3000);
        assertEquals(12, list.getAdapter().getItemCount());
        // Requests so far are the first load, the failed one and the retry. The retry's offset "1"
        // names the second page, not a count of ten rows, and the failure did not advance it.
        assertEquals("1", server.received("live/liveList-roomList").get(2).get("offset"));
        refresh.autoRefresh();
        run(1000);
        // Refresh resets to offset "0" and replaces the twelve rows with the first ten.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("0", last("live/liveList-roomList").get("offset"));
        assertEquals(com.scwang.smart.refresh.layout.constant.RefreshState.None, refresh.getState());

        row(list, 0).findViewById(R.id.tvStartLive).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        // An uncertified account is sent to certification, with the room parcelled under
        // "LiveInfo".
        assertEquals(CertificationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Room 12", ((LiveRoom) started.getParcelableExtra("LiveInfo")).getTitle());
        PrefStore.putPref("is_certificated", true);
        Thread.sleep(1000);
        row(list, 1).findViewById(R.id.tvStartLive).performClick();
        started = shadowOf(host).getNextStartedActivity();
        assertEquals(CreateLiveRoomActivity.class.getName(), started.getComponent().getClassName());
        // Once certified, the same action opens room creation in update mode.
        assertTrue(started.getBooleanExtra("isUpdate", false));
    }

    /** An anchor's rooms tab with one room, "Room A", posted by the anchor. */
    private LiveRoomsFragment hostWithRoomA() {
        loginAnchor();
        Map<String, String> form = new HashMap<>();
        form.put("wid", "101");
        form.put("title", "Room A");
        call(api().postLive(form));
        return host(rooms(true));
    }

    @Test
    public void roomActionsOpenNoticeShareAndStatistics() throws InterruptedException {
        LiveRoomsFragment fragment = hostWithRoomA();
        View row = row(fragment.requireView().findViewById(R.id.recyclerView), 0);

        row.findViewById(R.id.tvForecast).performClick();
        Intent notice = shadowOf(host).getNextStartedActivity();
        assertEquals(EditNoticeActivity.class.getName(), notice.getComponent().getClassName());
        // The notice editor receives the room under "info".
        assertEquals("Room A", ((LiveRoom) notice.getParcelableExtra("info")).getTitle());
        Thread.sleep(1000);
        row.findViewById(R.id.viewAction).performClick();
        run(500);
        // Sharing adds a ShareDialog to the fragment's child manager under the tag "ShareDialog".
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("ShareDialog") instanceof ShareDialog);
        Thread.sleep(1000);
        row.findViewById(R.id.tvStatistics).performClick();
        Intent statistics = shadowOf(host).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), statistics.getComponent().getClassName());
        // Statistics opens a web page whose "URL" begins with the server base plus "statistic/".
        assertTrue(statistics.getStringExtra("URL").startsWith(server.baseUrl() + "statistic/"));
    }

    @Test
    public void roomWithoutCoverIsSharedToWeChatEachTime() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // WeChat as installed: signed with the certificate its SDK checks.
        weChat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                WXAPIFactory.class.getClassLoader().loadClass("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        // Installing the package into Robolectric's package manager makes the WeChat SDK find an
        // installed client.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        LiveRoomsFragment fragment = hostWithRoomA();
        View row = row(fragment.requireView().findViewById(R.id.recyclerView), 0);
        // Two rounds check that sharing a room without a cover reaches WeChat every time, not only
        // the first.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            row.findViewById(R.id.viewAction).performClick();
            run(500);
            ShareDialog share = (ShareDialog) fragment.getChildFragmentManager().findFragmentByTag("ShareDialog");
            share.requireView().findViewById(R.id.btnWeChat).performClick();
            Intent sent = null;
            // The loop polls up to 100 times, sleeping and running 50 ms each, until an activity
            // start is recorded.
            for (int wait = 0; wait < 100 && sent == null; wait++) {
                Thread.sleep(50);
                run(50);
                sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The started activity belongs to the WeChat package.
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        }
    }

    @Test
    public void accountRightsDecideCreateButtonAndWeChatPage() {
        server.setRights("13800000021", true, true, true, false);
        loginAnchor();
        Map<String, String> form = new HashMap<>();
        form.put("wid", "101");
        form.put("title", "Room A");
        call(api().postLive(form));
        // With these rights the anchor's room list hides the create button.
        assertEquals(View.GONE, host(rooms(true)).requireView().findViewById(R.id.btnCreateLive).getVisibility());

        server.setRights("13800000022", true, false, true, true);
        LoginInfo info = login("13800000022");
        // Saving the second account's login makes it the current user before HomeActivity starts.
        PrefStore.userStore.saveLoginInfo(info);
        // The liveCan request count is taken before the home screen opens, so the last assertion
        // sees whether the live tab sent one.
        int asked = server.received("live/liveCan").size();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(host, HomeActivity.class).putExtra("tabInfo", info.getTab())).setup().get();
        run(500);
        ((BottomNavigationView) home.findViewById(R.id.botNav)).setSelectedItemId(R.id.live);
        run(500);
        // The live tab's fragment is tagged with its class name.
        View root = home.getSupportFragmentManager().findFragmentByTag(LiveRoomsFragment.class.getName()).requireView();
        // For this account the list is hidden and the empty view shows, with no liveCan request
        // made.
        assertEquals(View.GONE, root.findViewById(R.id.refreshLayout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.viewEmpty).getVisibility());
        assertEquals(asked, server.received("live/liveCan").size());
    }

    /**
     * Returns the last form recorded for the path, and throws if none was received.
     */
    private Map<String, String> last(String path) {
        return server.received(path).get(server.received(path).size() - 1);
    }
}
