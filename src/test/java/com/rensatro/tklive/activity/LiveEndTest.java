/*
 * Robolectric tests for the screen shown after a live ends. The end helper logs in, creates a room
 * and starts its live. It then stops the live through the API and hands the stop result to
 * LiveEndActivity. The tests check the figures the screen shows, the replay hide and show requests
 * it sends, and where back leads. They also check which rows are hidden when statistics are off.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rensatro.tklive.activity.web.CommonWebActivity;
import com.rensatro.tklive.model.LiveResult;
import com.rensatro.tklive.model.LiveRoom;
import com.wxbocai.live.R;

import org.junit.Test;

public class LiveEndTest extends RoomTestBase {

    /**
     * Starts the live without stopping it, so the stopLiveStream call below is the one that ends
     * it and returns the figures the screen displays; the statistics flag decides whether the gift
     * and order rows appear.
     */
    private LiveEndActivity end(boolean statistics) {
        login("13800000061");
        LiveRoom room = newRoom("Ended", 0);
        live(room, false);
        LiveResult result = call(api().stopLiveStream(form("live_id", room.getId(), "wid", room.getWid())));
        result.setLiveId(room.getId());
        result.setShowStatistics(statistics);
        return start(LiveEndActivity.class, new Intent().putExtra("Live_Result", result));
    }

    private static String text(LiveEndActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShownReplayHiddenAndShownAgain() {
        LiveEndActivity a = end(true);
        assertEquals("12", text(a, R.id.tvNumber));
        assertEquals("6", text(a, R.id.tvAddAttention));
        assertEquals("780", text(a, R.id.tvGiftValue));
        assertEquals("回放将在20分钟后自动生成", text(a, R.id.tvInfo));
        // The live is started and stopped within the same few seconds, so only the last digit of
        // the duration is left unchecked.
        assertTrue(text(a, R.id.tvLiveDuration).startsWith("直播时长: 00:00:0"));
        click(a.findViewById(R.id.btnHide));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvStateHide).getVisibility());
        assertEquals("显示回放视频", text(a, R.id.btnHide));
        // Hiding is checked on the server: the playback of the live id sent to stopLive now
        // reports show 0.
        assertEquals(0, call(api().getPlaybackList(form("live_id", server.received("live/stopLive").get(0).get("live_id"))))
                .getList().get(0).getShow());
        click(a.findViewById(R.id.btnHide));
        assertEquals("隐藏回放视频", text(a, R.id.btnHide));
        // The second tap is the second changeVideoState request and asks for status "1", which
        // shows the replay again.
        assertEquals("1", server.received("live/live-changeVideoState").get(1).get("status"));

        click(a.findViewById(R.id.btnStatistics));
        assertEquals(CommonWebActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Back does not simply close the screen: it starts HomeActivity with CLEAR_TOP and
        // finishes this activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noStatisticsHidesGiftsAndOrders() {
        LiveEndActivity a = end(false);
        // Without statistics the rows that contain the gift and order values are gone, while the
        // viewer-count row stays visible.
        assertEquals(View.GONE, ((View) a.findViewById(R.id.tvGiftValue).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) a.findViewById(R.id.tvOrderValue).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.tvNumber).getParent()).getVisibility());
    }
}
