/*
 * Robolectric tests for the playback list and playback detail screens. The roomWithPlaybacks
 * helper starts and stops a room's live once per playback wanted and records one explanation on
 * the first live. It then makes that room current. The list tests cover paging, refreshing,
 * spinner state after failures or an empty result, and results returned from the detail screen.
 * The detail tests cover seeking to and deleting explanations, and the rules that decide whether a
 * save sends a request. Other detail tests check the code and split-profit values sent.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.dialog.CommodityExplainListDialog;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.model.Playback;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class PlaybackTest extends RoomTestBase {

    /** A room with lives ended, newest last; the first one explains product 101001. */
    private LiveRoom roomWithPlaybacks(int count) throws InterruptedException {
        login("13800000041");
        LiveRoom room = newRoom("Replays", 0);
        // Each pass starts the live and stops it, and each stop records one playback.
        for (int i = 0; i < count; i++) {
            live(room, false);
            if (i == 0) {
                // The explanation time is taken in whole seconds, so sleeping over a second puts
                // it after the live's start; the seek test later expects a position of at least
                // 1000 ms.
                Thread.sleep(1100);
                String now = String.valueOf(System.currentTimeMillis() / 1000);
                call(api().createExplain(form("live_id", room.getId(), "wid", room.getWid(), "product_id", "101001",
                        "start_at", now, "end_at", now, "type", "1")));
            }
            call(api().stopLiveStream(form("live_id", room.getId(), "wid", room.getWid())));
        }
        enter(room);
        return room;
    }

    private static void settle() {
        // Advances the main looper three seconds so refresh and load-more animations and their
        // callbacks finish before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void listPagesAndRefreshes() throws Exception {
        roomWithPlaybacks(11);
        PlaybackActivity a = start(PlaybackActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        SmartRefreshLayout refresh = a.findViewById(R.id.refreshLayout);
        // With 11 playbacks the first page shows 10; loading more adds the 11th with offset "1" on
        // the second request, and refreshing resets to offset "0" and 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());
        refresh.autoLoadMore();
        settle();
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("1", server.received("live/live-recordList").get(1).get("offset"));
        refresh.autoRefresh();
        settle();
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("0", server.received("live/live-recordList").get(2).get("offset"));
    }

    @Test
    public void spinnersStopWhenALoadFailsOrNothingIsLeft() throws Exception {
        LiveRoom room = roomWithPlaybacks(11);
        PlaybackActivity a = start(PlaybackActivity.class, new Intent());
        SmartRefreshLayout refresh = a.findViewById(R.id.refreshLayout);
        // The next list request fails with code 40000; the layout must still leave its loading
        // state.
        server.failNext("live/live-recordList", 40000, "Busy");
        refresh.autoLoadMore();
        settle();
        assertEquals(RefreshState.None, refresh.getState());
        server.failNext("live/live-recordList", 40000, "Busy");
        refresh.autoRefresh();
        settle();
        assertEquals(RefreshState.None, refresh.getState());
        // Deleting every playback makes the next refresh return an empty list, which must also end
        // in state None.
        for (Playback p : call(api().getPlaybackList(form("live_id", room.getId(), "offset", "0", "size", "50"))).getList()) {
            call(api().deleteRecord(p.getId(), room.getId(), room.getWid()));
        }
        refresh.autoRefresh();
        settle();
        assertEquals(RefreshState.None, refresh.getState());
    }

    @Test
    public void detailSavesAndDeletesAndTheListFollows() throws Exception {
        roomWithPlaybacks(2);
        // Built through a controller so the list can later be paused and resumed around a returned
        // result.
        ActivityController<PlaybackActivity> list = Robolectric.buildActivity(PlaybackActivity.class).setup();
        idle();
        RecyclerView rows = list.get().findViewById(R.id.recyclerView);

        clickRow(rows, 1, 0);
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        PlaybackDetailActivity detail = start(PlaybackDetailActivity.class, open);
        ((EditText) detail.findViewById(R.id.etTitle)).setText("Best of spring");
        click(detail.findViewById(R.id.viewType));
        // Item 1 of the type sheet makes etType hold a price, sent as the "price" field below.
        pickSheetItem(detail, 1);
        ((EditText) detail.findViewById(R.id.etType)).setText("5");
        click(detail.findViewById(R.id.btnSave));
        assertTrue(detail.isFinishing());
        Intent result = shadowOf(detail).getResultIntent();
        // A save returns AlterType 2; a delete later returns AlterType 1.
        assertEquals(2, result.getIntExtra("AlterType", 0));
        assertEquals("5", server.received("live/live-updateRecord").get(0).get("price"));
        // The list applies the returned playback to its row without reloading, so the new title
        // shows at once.
        shadowOf(list.get()).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals("Best of spring", ((TextView) row(rows, 1).findViewById(R.id.tvTitle)).getText().toString());
        clickRow(rows, 1, 0);

        open = shadowOf(list.get()).getNextStartedActivity();
        detail = start(PlaybackDetailActivity.class, open);
        click(detail.findViewById(R.id.btnDel));
        confirm(true);
        result = shadowOf(detail).getResultIntent();
        assertEquals(1, result.getIntExtra("AlterType", 0));
        // The result is delivered between pause and resume, as when the detail screen covers the
        // list; afterwards one of the two rows is left.
        list.pause();
        shadowOf(list.get()).receiveResult(open, Activity.RESULT_OK, result);
        list.resume();
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, server.received("live/live-delRecord").size());
    }

    @Test
    public void explanationsSeekAndDelete() throws Exception {
        roomWithPlaybacks(1);
        Playback record = call(api().getPlaybackList(form("live_id", com.rensatro.tklive.common.LiveDataHolder.liveId, "offset", "0"))).getList().get(0);
        PlaybackDetailActivity detail = start(PlaybackDetailActivity.class, new Intent().putExtra("Playback", record).putExtra("Position", 0));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.groupExplain).getVisibility());

        click(detail.findViewById(R.id.viewExplain));
        // The explanation list dialog is looked up by the tag "javaClass".
        CommodityExplainListDialog dialog = (CommodityExplainListDialog) detail.getSupportFragmentManager().findFragmentByTag("javaClass");
        RecyclerView explains = dialog.requireView().findViewById(R.id.recyclerView);
        clickRow(explains, 0, 0);
        VideoView video = (VideoView) ((SuperPlayerView) detail.findViewById(R.id.superPlayerView)).getChildAt(0);
        // Tapping the only explanation seeks the player to at least one second in and dismisses
        // the dialog.
        assertTrue(video.getCurrentPosition() >= 1000);
        assertFalse(dialog.isAdded());

        click(detail.findViewById(R.id.viewExplain));
        dialog = (CommodityExplainListDialog) detail.getSupportFragmentManager().findFragmentByTag("javaClass");
        // Deleting the only explanation after confirming closes the dialog and hides the
        // explanation group, and back returns the playback with explain_num 0.
        clickRow(dialog.requireView().findViewById(R.id.recyclerView), 0, R.id.btnDel);
        confirm(true);
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("javaClass"));
        assertEquals(View.GONE, detail.findViewById(R.id.groupExplain).getVisibility());
        detail.onBackPressed();
        assertEquals(0, shadowOf(detail).getResultIntent().<Playback>getParcelableExtra("Playback").getExplain_num());
    }

    @Test
    public void saveRules() throws Exception {
        roomWithPlaybacks(1);
        Playback record = call(api().getPlaybackList(form("live_id", com.rensatro.tklive.common.LiveDataHolder.liveId, "offset", "0"))).getList().get(0);
        PlaybackDetailActivity detail = start(PlaybackDetailActivity.class, new Intent().putExtra("Playback", record));
        // a paid playback needs a price
        click(detail.findViewById(R.id.viewType));
        pickSheetItem(detail, 1);
        // A paid type shows the profit-switch group; saving with no price leaves the screen open.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.groupSwitchProfit).getVisibility());
        click(detail.findViewById(R.id.btnSave));
        assertFalse(detail.isFinishing());
        // back to free with nothing else changed: closed without a request or a result
        click(detail.findViewById(R.id.viewType));
        pickSheetItem(detail, 0);
        // Free hides the price field, and with nothing changed save closes the screen with no
        // result and no updateRecord request.
        assertEquals(View.GONE, detail.findViewById(R.id.groupEditType).getVisibility());
        click(detail.findViewById(R.id.btnSave));
        assertTrue(detail.isFinishing());
        assertNull(shadowOf(detail).getResultIntent());
        assertTrue(server.received("live/live-updateRecord").isEmpty());
    }

    @Test
    public void aNewPasswordAloneIsSaved() {
        login("13800000042");
        // Pay type 2 is a password room; newRoom posts code 1234, and etType then holds the code,
        // so 5678 is sent as "code".
        LiveRoom room = newRoom("Locked", 2);
        live(room, true);
        enter(room);
        Playback record = call(api().getPlaybackList(form("live_id", room.getId(), "offset", "0"))).getList().get(0);
        PlaybackDetailActivity detail = start(PlaybackDetailActivity.class, new Intent().putExtra("Playback", record));
        ((EditText) detail.findViewById(R.id.etType)).setText("5678");
        click(detail.findViewById(R.id.btnSave));
        assertEquals("5678", server.received("live/live-updateRecord").get(0).get("code"));
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("AlterType", 0));
    }

    @Test
    public void aLoneDecimalPointAsTheSplitIsSentNotParsed() {
        login("13800000043");
        LiveRoom room = newRoom("Paid", 1);
        live(room, true);
        enter(room);
        Playback record = call(api().getPlaybackList(form("live_id", room.getId(), "offset", "0"))).getList().get(0);
        PlaybackDetailActivity detail = start(PlaybackDetailActivity.class, new Intent().putExtra("Playback", record));
        // The split-profit field is switched on before "." is typed, and "." is sent as the
        // benefit unparsed.
        click(detail.findViewById(R.id.switchSplitProfit));
        ((EditText) detail.findViewById(R.id.etSplitProfit)).setText(".");
        server.failNext("live/live-updateRecord", 40000, "Busy");
        click(detail.findViewById(R.id.btnSave));
        assertEquals(".", server.received("live/live-updateRecord").get(0).get("benefit"));
        // the failed save kept "." as the benefit; the next one compares against it
        ((EditText) detail.findViewById(R.id.etSplitProfit)).setText("5");
        click(detail.findViewById(R.id.btnSave));
        assertEquals("5", server.received("live/live-updateRecord").get(1).get("benefit"));
    }
}
