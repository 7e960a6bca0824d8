/*
 * Drives the relay settings screen for a room the test user has entered, while two other rooms are
 * live as relay sources. Binding row 1 and confirming must post one bind, publish the other room's
 * RTMP address on the relay-action bus and set the shared HAS_BROADCAST flag. A reopened screen
 * must still show the bound state. Stopping it must post an unbind with the room's group id and
 * publish an empty address.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landalin.xlib.eventbus.EventBus;
import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.model.LiveRoom;
import com.wxbocai.live.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SetBroadcastTest extends RoomTestBase {

    /**
     * Reads the label of the row's R.id.btn after clickRow with view id 0, so a test can check a
     * row for "停止" (bound) or "转播" (not bound).
     */
    private static String button(RecyclerView list, int position) {
        clickRow(list, position, 0);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn)).getText().toString();
    }

    @Test
    public void relayIsBoundOneAtATimeAndUnbound() {
        login("13800000031");
        LiveRoom mine = newRoom("Mine", 0);
        LiveRoom other = newRoom("Other", 0);
        live(other, false);
        live(newRoom("Third", 0), false);
        enter(mine);
        List<Object> actions = new ArrayList<>();
        // Collects the first value of each relay-action event, so the bind address lands at index
        // 0 and the unbind address at index 1.
        EventBus.register(AppConstants.EVENT_TRANS_ACTION).subscribe(e -> actions.add(e.getValue(0)));

        SetBroadcastActivity a = start(SetBroadcastActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        clickRow(list, 1, R.id.btn);
        confirm(true);
        assertTrue(LiveDataHolder.HAS_BROADCAST);
        assertEquals("rtmp://127.0.0.1/live/" + other.getId(), actions.get(0));
        assertEquals("停止", button(list, 0));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvState).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tvState).getVisibility());
        // Tapping another row while a relay is bound must not send a second bind, so the request
        // count stays at one.
        clickRow(list, 1, R.id.btn);
        assertEquals(1, server.received("community/liveClass-transBind").size());

        // A fresh screen shows that the bound state is loaded again rather than kept by the first
        // screen's instance.
        a = start(SetBroadcastActivity.class, new Intent());
        list = a.findViewById(R.id.recyclerView);
        assertEquals("停止", button(list, 0));
        clickRow(list, 0, R.id.btn);
        assertFalse(LiveDataHolder.HAS_BROADCAST);
        assertEquals("", actions.get(1));
        assertEquals("转播", button(list, 0));
        assertEquals(mine.getGroup_id(), server.received("community/liveClass-transUnbind").get(0).get("group_id"));
        // The subscription sits on the shared default bus, so it is removed to keep it from
        // collecting events in later tests.
        EventBus.getDefault().unregister(AppConstants.EVENT_TRANS_ACTION);
    }
}
