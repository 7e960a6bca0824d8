/*
 * Exercises the anchor's live tools against the test server and the shared activity from
 * ToolsTestBase: PK invitations, screen capture, the mute list, share settings and red envelopes.
 * Plugins are built on a LiveComponents from host, which wraps a given TXLivePusher. message
 * builds chat messages that the PK plugin handles directly. invitedRooms turns every recorded
 * pk-invite form into "video_id>pk_video_id", so tests compare the whole history in order. Several
 * tests give activity their own controller to drive lifecycle steps. One test installs a
 * main-looper scheduler so both taps happen before any reply.
 */
package com.rensatro.tklive.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.rensatro.tklive.activity.plugin.LivePkPlugin;
import com.rensatro.tklive.activity.plugin.ScreenCapturePlugin;
import com.rensatro.tklive.activity.pusher.LiveComponents;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.dialog.MuteUserListDialog;
import com.rensatro.tklive.dialog.PkGoOnDialog;
import com.rensatro.tklive.dialog.RedEnvelopeConfigDialog;
import com.rensatro.tklive.dialog.RedEnvelopeRecordDialog;
import com.rensatro.tklive.dialog.ShareDialog;
import com.rensatro.tklive.dialog.ShareSettingDialog;
import com.rensatro.tklive.model.ChatMsg;
import com.rensatro.tklive.model.ShareInfo;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.wxbocai.live.R;

import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import com.rensatro.tklive.model.UserInfo;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveToolsTest extends ToolsTestBase {

    /**
     * Each getPreviewView call creates a new view on the current activity. getPushConfig reads the
     * pusher's config on every call instead of keeping one.
     */
    private LiveComponents host(TXLivePusher pusher) {
        return new LiveComponents() {
            @Override
            public TXCloudVideoView getPreviewView() {
                return new TXCloudVideoView(activity);
            }

            @Override
            public TXLivePusher getPusher() {
                return pusher;
            }

            @Override
            public TXLivePushConfig getPushConfig() {
                return pusher.getConfig();
            }
        };
    }

    private LivePkPlugin pkPlugin() {
        // onCreate is called right after construction, before any test uses the plugin.
        LivePkPlugin pk = new LivePkPlugin(host(new TXLivePusher(activity)));
        pk.onCreate(activity);
        return pk;
    }

    private static ChatMsg message(int type, String roomId) {
        // The inner content is itself a JSON string, so its quotes are escaped once for the outer
        // JSON and once for Java. For roomId "r1", content decodes to {"video_id":"r1"}, and
        // user_id is also "r1".
        return GsonUtils.fromJson("{\"user_id\":\"" + roomId + "\",\"name\":\"Other\",\"msg\":{\"type\":" + type
                + ",\"content\":\"{\\\"video_id\\\":\\\"" + roomId + "\\\"}\"}}", ChatMsg.class);
    }

    private List<String> invitedRooms() {
        List<String> rooms = new ArrayList<>();
        // One entry is added per recorded request, in order, so a repeated invitation appears as a
        // duplicate entry.
        for (Map<String, String> form : server.received("live/pk-invite")) {
            rooms.add(form.get("video_id") + ">" + form.get("pk_video_id"));
        }
        return rooms;
    }

    @Test
    public void pkInvitesALiveAnchorFromTheList() {
        pkPlugin().showPkDialog();
        idle();
        // The sheet is the first fragment on the activity's manager. Of its two items, tapping the
        // first invites otherRoom from the current live id.
        View sheet = activity.getSupportFragmentManager().getFragments().get(0).requireView();
        ViewGroup items = sheet.findViewById(R.id.llItems);
        assertEquals(2, items.getChildCount());
        items.getChildAt(0).performClick();
        idle();
        assertEquals(List.of(LiveDataHolder.liveId + ">" + otherRoom), invitedRooms());
    }

    @Test
    public void pkInvitationsAreAnsweredAndRoundsGoOnOrEnd() {
        LivePkPlugin pk = pkPlugin();
        // While neverReceive is on, a type-60 message shows no dialog. With it off, the same
        // message shows a dialog whose positive button sends one pk-invite.
        pk.setNeverReceive(true);
        pk.handleMessage(message(60, otherRoom));
        assertNull(ShadowDialog.getLatestDialog());

        pk.setNeverReceive(false);
        pk.handleMessage(message(60, otherRoom));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertEquals(1, invitedRooms().size());

        // A type-62 message sets IN_PK. A type-63 message clears it and shows PkGoOnDialog.
        pk.handleMessage(message(62, otherRoom));
        assertTrue(LiveDataHolder.IN_PK);
        pk.handleMessage(message(63, otherRoom));
        idle();
        assertFalse(LiveDataHolder.IN_PK);
        PkGoOnDialog goOn = (PkGoOnDialog) activity.getSupportFragmentManager().findFragmentByTag("PkGoOnDialog");
        // Going on sends a second invitation to the same room. Exiting after the next type-63
        // message removes the dialog and adds none, leaving two.
        goOn.requireView().findViewById(R.id.btnGoOn).performClick();
        idle();
        assertEquals(List.of(LiveDataHolder.liveId + ">" + otherRoom, LiveDataHolder.liveId + ">" + otherRoom), invitedRooms());

        pk.handleMessage(message(63, otherRoom));
        idle();
        goOn = (PkGoOnDialog) activity.getSupportFragmentManager().findFragmentByTag("PkGoOnDialog");
        goOn.requireView().findViewById(R.id.btnExit).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PkGoOnDialog"));
        assertEquals(2, invitedRooms().size());
    }

    @Test
    public void screenCaptureWhileLiveSwitchesBackToCamera() {
        activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        TXLivePusher pusher = new TXLivePusher(activity);
        List<Integer> events = new ArrayList<>();
        // Records every push event code in order. Starting capture gives exactly [1004], and
        // switching to the camera adds 1003 as the second entry.
        pusher.setPushListener(new ITXLivePushListener() {
            @Override
            public void onPushEvent(int event, Bundle bundle) {
                events.add(event);
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });
        ScreenCapturePlugin capture = new ScreenCapturePlugin(host(pusher));
        capture.onCreate(activity);
        // The living flag is on only between these steps, for the "while live" case, and is turned
        // off after the switch to the camera.
        LiveDataHolder.INSTANCE.setLiving(true);
        capture.startCapture();
        idle();
        assertEquals(List.of(1004), events);
        capture.switchToCamera();
        idle();
        LiveDataHolder.INSTANCE.setLiving(false);
        assertEquals(1003, (int) events.get(1));
    }

    @Test
    public void mutedViewerIsListedAndUnmuted() {
        String viewer = LiveDataHolder.liveId + "-v3";
        // The viewer is muted through the API with can_speak "0", so the dialog opens with one
        // row.
        call(api.setCanTalk(Map.of("live_id", LiveDataHolder.liveId, "wid", "101", "set_user_id", viewer, "can_speak", "0")));
        MuteUserListDialog dialog = show(MuteUserListDialog.newInstance());
        RecyclerView recycler = dialog.requireView().findViewById(R.id.recyclerView);
        BaseQuickAdapter<Object, ?> adapter = (BaseQuickAdapter<Object, ?>) recycler.getAdapter();
        assertEquals(1, adapter.getData().size());
        // Calls the adapter's child-click listener for row 0 directly. The second setCanTalk
        // request, after the mute, must carry can_speak "1" and remove the row.
        adapter.getOnItemChildClickListener().onItemChildClick(adapter, recycler, 0);
        idle();
        assertEquals("1", server.received("live/live-setCanTalk").get(1).get("can_speak"));
        assertEquals(0, adapter.getData().size());
        assertTrue(call(api.getProhibitedSpeakers(LiveDataHolder.liveId, "101", 0)).getList().isEmpty());
    }

    /** Opened from the pusher's share sheet, as the anchor does. */
    private ShareSettingDialog shareSetting(ShareInfo info) {
        ShareDialog share = ShareDialog.newInstance(info, LiveDataHolder.liveId);
        // The pusher flag is set before showing. The settings dialog is then looked up by tag and
        // is null if the click did not open it.
        share.setFromPusher(true);
        show(share).requireView().findViewById(R.id.btnShareSetting).performClick();
        idle();
        return (ShareSettingDialog) activity.getSupportFragmentManager().findFragmentByTag("ShareSettingDialog");
    }

    @Test
    public void shareSettingSendsOnlyChangedTextWithoutLineBreaks() {
        ShareInfo info = new ShareInfo("My room", "About", "", "link");
        ShareSettingDialog dialog = shareSetting(info);
        // Confirming without changes closes the dialog and sends no share request.
        dialog.requireView().findViewById(R.id.btnConfirm).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertTrue(server.received("live/live-share").isEmpty());

        dialog = shareSetting(info);
        ((EditText) dialog.requireView().findViewById(R.id.etContent)).setText("Come\nin");
        // The count is read before sending, so "Come\nin" counts as 6 of 36 with the line break
        // included. The line break is removed from what is sent, which becomes "Comein".
        assertEquals("6/36", ((TextView) dialog.requireView().findViewById(R.id.tvContentCount)).getText().toString());
        dialog.requireView().findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals("Comein", server.received("live/live-share").get(0).get("desc"));
        // The unchanged title "My room" is sent along with the new description, and the ShareInfo
        // object takes the sent description.
        assertEquals("My room", server.received("live/live-share").get(0).get("title"));
        assertEquals("Comein", info.getDesc());
    }

    @Test
    public void redEnvelopeIsSentAndRecorded() {
        RedEnvelopeConfigDialog config = show(new RedEnvelopeConfigDialog());
        View root = config.requireView();
        assertEquals("Lucky draw", ((TextView) root.findViewById(R.id.tvType)).getText().toString());
        root.findViewById(R.id.btnSend).performClick();
        // With both fields empty, the send click makes no request.
        assertTrue(server.received("live/redPaper-open").isEmpty());
        ((EditText) root.findViewById(R.id.etAmount)).setText("1");
        ((EditText) root.findViewById(R.id.etNum)).setText("3");
        root.findViewById(R.id.btnSend).performClick();
        idle();
        Map<String, String> sent = server.received("live/redPaper-open").get(0);
        // Type, amount and count are joined into one string for a single comparison: type 1,
        // amount 1, count 3.
        assertEquals("1 1 3", sent.get("type") + " " + sent.get("amount") + " " + sent.get("num"));

        View record = show(new RedEnvelopeRecordDialog()).requireView();
        BaseQuickAdapter<Object, ?> adapter = (BaseQuickAdapter<Object, ?>) ((RecyclerView) record.findViewById(R.id.recyclerView)).getAdapter();
        assertEquals(1, adapter.getData().size());
        // The record title starts with the sent amount to two decimals and the count, so 1 and 3
        // give "Sent1.00元/3个".
        assertTrue(((TextView) record.findViewById(R.id.tvTitleRight)).getText().toString().startsWith("Sent1.00元/3个"));
    }

    private void mute(String viewer) {
        // The suffix is appended to the live id, so "-v3" mutes the viewer with id liveId-v3.
        call(api.setCanTalk(Map.of("live_id", LiveDataHolder.liveId, "wid", "101", "set_user_id", LiveDataHolder.liveId + viewer, "can_speak", "0")));
    }

    @Test
    public void mutedListStartsAgainFromTheFirstPageAndUnmutesTheTappedRows() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        mute("-v3");
        mute("-v4");
        MuteUserListDialog dialog = show(MuteUserListDialog.newInstance());
        RecyclerView recycler = dialog.requireView().findViewById(R.id.recyclerView);
        BaseQuickAdapter<Object, ?> adapter = (BaseQuickAdapter<Object, ?>) recycler.getAdapter();
        assertEquals(2, adapter.getData().size());
        mute("-v5");
        // A third viewer is muted while the dialog is open. Running the activity through pause,
        // stop, restart, start and resume reloads the list from the first page: 3 rows, not 2 plus
        // 3.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(3, adapter.getData().size());

        // Replies come after both taps, as on a device.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> AndroidSchedulers.from(Looper.getMainLooper()));
        // Rows 0 and 1 are tapped before any reply arrives. Both tapped viewers must be removed,
        // leaving only the "-v5" viewer.
        adapter.getOnItemChildClickListener().onItemChildClick(adapter, recycler, 0);
        adapter.getOnItemChildClickListener().onItemChildClick(adapter, recycler, 1);
        idle();
        assertEquals(1, adapter.getData().size());
        assertEquals(LiveDataHolder.liveId + "-v5", ((UserInfo) adapter.getItem(0)).getId());
    }

    @Test
    public void shareSettingKeepsTheEditUntilTheServerTakesIt() {
        ShareInfo info = new ShareInfo("My room", "About", "", "link");
        ShareSettingDialog dialog = shareSetting(info);
        ((EditText) dialog.requireView().findViewById(R.id.etTitle)).setText("Fresh room");
        // The first confirm is refused with code 40000. The title stays "My room" and the dialog
        // stays open, so the second confirm sends the same edit, applies it and closes the dialog.
        server.failNext("live/live-share", 40000, "Busy");
        dialog.requireView().findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals("My room", info.getTitle());
        dialog.requireView().findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals(2, server.received("live/live-share").size());
        assertEquals("Fresh room", info.getTitle());
        assertFalse(dialog.isAdded());
    }
}
