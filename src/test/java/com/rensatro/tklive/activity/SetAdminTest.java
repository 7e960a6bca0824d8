/*
 * Robolectric test for the admin screen. It opens the screen for a new room, picks two viewers in
 * the user list dialog and saves them. It checks the saved ids, then reopens the screen to see the
 * two admins loaded, removes one and saves again.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.dialog.UserListDialog;
import com.rensatro.tklive.model.LiveRoom;
import com.wxbocai.live.R;

import org.junit.Test;

public class SetAdminTest extends RoomTestBase {

    @Test
    public void pickedViewersAreSavedAsAdmins() {
        login("13800000021");
        LiveRoom room = newRoom("Admins", 0);
        enter(room);
        SetAdminActivity a = start(SetAdminActivity.class, new Intent());
        RecyclerView admins = a.findViewById(R.id.recyclerView);
        // Opening the screen requests members with type "1".
        assertEquals("1", server.received("live/live-member").get(0).get("type"));

        click(a.findViewById(R.id.llSelectUser));
        UserListDialog dialog = (UserListDialog) a.getSupportFragmentManager().findFragmentByTag("UserListDialog");
        RecyclerView viewers = dialog.requireView().findViewById(R.id.recyclerView);
        // Rows 0 and 2 are viewers v1 and v3, whose ids are the room id plus "-v1" and "-v3".
        clickRow(viewers, 0, 0);
        clickRow(viewers, 2, 0);
        click(dialog.requireView().findViewById(R.id.tvTitleRight));
        assertEquals(2, admins.getAdapter().getItemCount());
        click(a.findViewById(R.id.tvSave));
        // The save joins the picked ids with commas in row order.
        String ids = room.getId() + "-v1," + room.getId() + "-v3";
        assertEquals(ids, server.received("live/live-memSet").get(0).get("user_ids"));

        // Reopening loads the two saved admins; cancelling the first (v1) and saving sends only
        // v3.
        a = start(SetAdminActivity.class, new Intent());
        admins = a.findViewById(R.id.recyclerView);
        assertEquals(2, admins.getAdapter().getItemCount());
        clickRow(admins, 0, R.id.btnCancel);
        click(a.findViewById(R.id.tvSave));
        assertEquals(room.getId() + "-v3", server.received("live/live-memSet").get(1).get("user_ids"));
    }
}
