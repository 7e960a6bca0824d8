/*
 * Binds six rooms parsed from JSON into LiveRoomAdapter inside a RecyclerView, then checks each
 * row's status line, start-button text and statistics visibility, and the action code each
 * clickable view passes to the listener. Start times are counted in seconds from now: now itself,
 * one day later, and three days later.
 */
package com.rensatro.tklive.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.rensatro.tklive.HomeTestBase;
import com.rensatro.tklive.model.LiveRoom;
import com.wxbocai.live.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A row's status line: relay first, then live, then a scheduled start (today, tomorrow, a date), else none. */
public class LiveRoomAdapterTest extends HomeTestBase {

    private static LiveRoom room(String json) {
        // Every room gets the same id, wid and group_id; json must be a fragment of members that
        // completes the object.
        return GsonUtils.fromJson("{\"id\":\"1\",\"wid\":\"101\",\"group_id\":\"g1\"," + json + "}", LiveRoom.class);
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // A view that is not visible reads as "(gone)", so an absent line can be asserted like any
        // other text.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "(gone)";
    }

    @Test
    public void statusPrecedenceAndActions() {
        // start_time is in seconds, so the clock is divided by 1000 here and multiplied back when
        // the expected text is formatted.
        long now = System.currentTimeMillis() / 1000;
        List<Integer> actions = new ArrayList<>();
        LiveRoomAdapter adapter = new LiveRoomAdapter((v, action, item) -> actions.add(action));
        adapter.replaceAll(Arrays.asList(
                room("\"is_trans\":true,\"be_trans_live_name\":\"Other\",\"live_status\":1,\"start_time\":" + now),
                room("\"live_status\":1,\"start_time\":" + now + ",\"statistic_url\":\"http://127.0.0.1/s\""),
                room("\"start_time\":" + now),
                room("\"start_time\":" + (now + 86400)),
                room("\"start_time\":" + (now + 3 * 86400)),
                room("\"title\":\"plain\"")));
        // Attaches a host activity from HomeTestBase, which supplies the context the RecyclerView
        // is built with.
        host(new androidx.fragment.app.Fragment());
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);

        assertEquals("正在转播“Other”的直播间", text(row(list, 0), R.id.tvStatus));
        assertEquals("转播中", text(row(list, 0), R.id.tvStartLive));
        assertEquals("(gone)", text(row(list, 1), R.id.tvStatus));
        assertEquals("直播中", text(row(list, 1), R.id.tvStartLive));
        // Rows 2 and 3 are exactly 86400 s apart, so they expect the same HH:mm text, one as today
        // and one as tomorrow.
        String hm = TimeUtils.millis2String(now * 1000, "HH:mm");
        assertEquals("今天" + hm + "开播", text(row(list, 2), R.id.tvStatus));
        assertEquals("明天" + hm + "开播", text(row(list, 3), R.id.tvStatus));
        assertEquals(TimeUtils.millis2String((now + 3 * 86400) * 1000, "MM/dd HH:mm") + "开播", text(row(list, 4), R.id.tvStatus));
        assertEquals("(gone)", text(row(list, 5), R.id.tvStatus));
        assertEquals("开播", text(row(list, 5), R.id.tvStartLive));
        assertEquals("(gone)", text(row(list, 5), R.id.tvStatistics));

        View row = row(list, 1);
        // Five views of row 1 are clicked in this order, and the listener must receive actions 0
        // to 4 in the same order.
        for (int id : new int[]{R.id.tvStartLive, R.id.tvForecast, R.id.viewAction, R.id.layoutItem, R.id.tvStatistics}) {
            row.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), actions);
    }
}
