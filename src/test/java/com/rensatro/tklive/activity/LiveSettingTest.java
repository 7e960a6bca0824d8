/*
 * Robolectric tests for the live settings screen and the OBS info screen. Each settings test logs
 * in, creates a room and makes it the current room. It then opens LiveSettingActivity with that
 * room, a flux quota and the visitor-speak flag. The tests check the events posted on the
 * live-setting channel and the requests sent to the server. They also check the screens it opens
 * and how PK and locked-broadcast state hide choices. The OBS test checks that the server and key
 * are copied to the clipboard.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.landalin.xlib.eventbus.EventBus;
import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.model.Flux;
import com.rensatro.tklive.model.FluxInfo;
import com.rensatro.tklive.model.LiveRoom;
import com.wxbocai.live.R;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LiveSettingTest extends RoomTestBase {

    /**
     * The flux extra always reports 80 GB left; merchantFlux decides whether the left-flux row is
     * shown, and VisitorSpeak 1 means visitor messages start switched on.
     */
    private LiveSettingActivity open(LiveRoom room, boolean merchantFlux) {
        enter(room);
        return start(LiveSettingActivity.class, new Intent().putExtra("LiveInfo", room)
                .putExtra("Flux", new FluxInfo(merchantFlux, new Flux("80", "GB"))).putExtra("VisitorSpeak", 1));
    }

    @After
    public void leave() {
        // A subscriber a test registers on the default bus outlives the test, so it is removed
        // here to keep events from reaching it in the next test.
        EventBus.getDefault().unregister(AppConstants.EVENT_LIVE_SETTING);
    }

    @Test
    public void settingsReachThePusherAndTheServer() {
        login("13800000011");
        LiveRoom room = newRoom("Settings", 0);
        LiveSettingActivity a = open(room, false);
        List<Object> posted = new ArrayList<>();
        // Each posted event is recorded as the pair of its first two values, in the order the
        // screen posts them.
        EventBus.register(AppConstants.EVENT_LIVE_SETTING).subscribe(e -> posted.add(new Object[]{e.getValue(0), e.getValue(1)}));

        assertEquals(View.VISIBLE, a.findViewById(R.id.viewLeftFlux).getVisibility());
        assertEquals("直播流量，剩余80GB", ((TextView) a.findViewById(R.id.tvLeftFlux)).getText().toString());
        click(a.findViewById(R.id.viewDefinition));
        pickSheetItem(a, 1);
        click(a.findViewById(R.id.viewMsgListSize));
        pickSheetItem(a, 1);
        // The first pair comes from the definition pick and the second from the message-list-size
        // pick, matching the tap order.
        assertArrayEquals(new Object[]{0, 0}, (Object[]) posted.get(0));
        assertArrayEquals(new Object[]{1, 1}, (Object[]) posted.get(1));
        assertEquals("高清", ((TextView) a.findViewById(R.id.tvDefinition)).getText().toString());

        click(a.findViewById(R.id.switchVisitorMsg));
        // Advancing the main looper by a second runs work the switch schedules with a delay; the
        // request then carries "0" because the screen opened with VisitorSpeak 1 and the tap turns
        // it off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("0", server.received("live/live-visitorSpeak").get(0).get("value"));

        click(a.findViewById(R.id.viewAdmin));
        Intent admins = nextStarted();
        assertEquals(SetAdminActivity.class.getName(), admins.getComponent().getClassName());
        assertEquals(room.getId(), admins.getStringExtra("liveId"));
        click(a.findViewById(R.id.viewObs));
        Intent obs = nextStarted();
        // The OBS screen receives the second entry of the room's pc_play_obs list as its key.
        assertEquals(room.getPc_play_obs().get(1), obs.getStringExtra("Key"));
    }

    @Test
    public void pkRelayAndMerchantFluxRules() {
        login("13800000012");
        LiveRoom room = newRoom("Rules", 0);
        // Both static flags are set before the screen is created, so it reads them while building
        // its views.
        LiveDataHolder.IN_PK = true;
        LiveDataHolder.BROADCAST_LOCKED = true;
        LiveSettingActivity a = open(room, true);
        click(a.findViewById(R.id.viewDefinition));
        // While in PK, tapping definition opens no action sheet.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("BottomActionSheet"));
        assertEquals(View.GONE, a.findViewById(R.id.viewBroadcast).getVisibility());
        // With merchant flux the left-flux row is hidden, the reverse of the first test.
        assertEquals(View.GONE, a.findViewById(R.id.viewLeftFlux).getVisibility());
        assertEquals("未设置", ((TextView) a.findViewById(R.id.tvBroadcastName)).getText().toString());
    }

    @Test
    public void obsServerAndKeyAreCopied() {
        // The server, key and doc link go in as extras; the doc link points at the test server.
        OBSInfoActivity a = start(OBSInfoActivity.class, new Intent().putExtra("Server", "rtmp://127.0.0.1/live/")
                .putExtra("Key", "pc-7").putExtra("Doc", server.baseUrl() + "docs/obs"));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        click(a.findViewById(R.id.tvServerCopy));
        assertEquals("rtmp://127.0.0.1/live/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(a.findViewById(R.id.tvKeyCopy));
        assertEquals("pc-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(a.findViewById(R.id.layoutDoc));
        assertEquals(CommonWebActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
