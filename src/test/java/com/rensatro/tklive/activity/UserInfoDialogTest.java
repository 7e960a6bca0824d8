/*
 * Opens the viewer card dialog for a viewer of an entered room and follows that viewer. The label
 * must change from "关注" to "已关注". The focus-changed bus must carry a UserInfo marked as followed.
 * The follow request must name the viewer's id, which is the room id with "-v1" appended.
 */
package com.rensatro.tklive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.landalin.xlib.eventbus.EventBus;
import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.dialog.UserInfoDialog;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.model.UserInfo;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class UserInfoDialogTest extends RoomTestBase {

    @Test
    public void followingAViewerIsPosted() {
        login("13800000051");
        LiveRoom room = newRoom("Audience", 0);
        enter(room);
        List<UserInfo> changed = new ArrayList<>();
        // Records each UserInfo sent on the focus-changed bus, so the first one can be checked
        // after the tap.
        EventBus.register(AppConstants.EVENT_FOCUS_CHANGED).subscribe(e -> changed.add(e.getData(UserInfo.class)));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserInfoDialog.show(room.getId() + "-v1", host.getSupportFragmentManager());
        // Lets the fragment transaction commit and the dialog's user lookup finish before its
        // views are read.
        idle();
        UserInfoDialog dialog = (UserInfoDialog) host.getSupportFragmentManager().findFragmentByTag("UserInfoDialog");
        TextView focus = dialog.requireView().findViewById(R.id.tvFocus);
        assertEquals("Viewer 1", ((TextView) dialog.requireView().findViewById(R.id.tvName)).getText().toString());
        assertEquals("关注", focus.getText().toString());
        click(focus);
        assertEquals("已关注", focus.getText().toString());
        assertTrue(changed.get(0).is_focus());
        assertEquals(room.getId() + "-v1", server.received("community/liveClass-focus").get(0).get("user_id"));
        // Removes the focus-changed subscription from the default bus so it does not outlast this
        // test.
        EventBus.getDefault().unregister(AppConstants.EVENT_FOCUS_CHANGED);
    }
}
