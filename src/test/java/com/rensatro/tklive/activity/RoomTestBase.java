package com.rensatro.tklive.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.http.request.RequestConfig;
import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.dialog.BottomActionSheet;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.util.AppUtils;
import com.wxbocai.live.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Room screens against the stand-in server: seeded rooms and the taps the screens take. */
public abstract class RoomTestBase extends AppTestBase {
    static final Type ROOMS = new TypeToken<ListModel<LiveRoom>>() {}.getType();

    @After
    public void leaveRoom() {
        LiveDataHolder.INSTANCE.clear();
    }

    /** The logged-in anchor's rooms, newest first, as the rooms tab lists them. */
    protected List<LiveRoom> rooms() {
        EventMessage[] got = new EventMessage[1];
        EventBus.register("rooms").setRequest(new RequestConfig<>("live/liveList-roomList", ROOMS)).subscribe(e -> got[0] = e);
        EventBus.post("rooms").setValues(form("offset", "0", "size", "50")).post();
        idle();
        EventBus.getDefault().unregister("rooms");
        return got[0].<ListModel<LiveRoom>>getTypedResult(ROOMS).getList();
    }

    /** A room posted as the create screen posts it (merchant 101); payType 1 costs 9.9. */
    protected LiveRoom newRoom(String title, int payType) {
        call(api().postLive(form("title", title, "content", "intro", "wid", "101", "icon", "v.png", "horizontal_icon", "h.png",
                "pay_type", String.valueOf(payType), "type", "4", "price", "9.9", "benefit", "0", "code", "1234")));
        return rooms().get(0);
    }

    /** Starts (and with stop, ends) the room's live as the pusher does; ending it records a playback. */
    protected void live(LiveRoom room, boolean stop) {
        Map<String, String> f = form("live_id", room.getId(), "wid", room.getWid());
        call(api().startLive(f));
        if (stop) {
            call(api().stopLiveStream(f));
        }
    }

    /** Makes the room the one the live screens work on. */
    protected static void enter(LiveRoom room) {
        LiveDataHolder.liveId = room.getId();
        LiveDataHolder.wid = room.getWid();
        LiveDataHolder.groupId = room.getGroup_id();
        LiveDataHolder.unid = room.getUnid();
    }

    protected static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        idle();
        return activity;
    }

    /** The activity the app started last, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the view as a first tap (screens ignore a repeated tap within a second, unless something else was tapped). */
    protected static void click(View v) {
        AppUtils.isRepeatClick(v);
        v.performClick();
        idle();
    }

    /** The row's view once the list is laid out. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row's view (the row itself when id is 0). */
    protected static void clickRow(RecyclerView list, int position, int id) {
        View row = row(list, position);
        click(id == 0 ? row : row.findViewById(id));
    }

    /** Picks the item of the action sheet now shown. */
    protected static void pickSheetItem(FragmentActivity activity, int position) {
        BottomActionSheet sheet = (BottomActionSheet) activity.getSupportFragmentManager().findFragmentByTag("BottomActionSheet");
        click(((ViewGroup) sheet.requireView().findViewById(R.id.llItems)).getChildAt(position));
    }

    /** Taps the positive (or negative) button of the confirm dialog now shown. */
    protected static void confirm(boolean positive) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(positive ? R.id.btnPositive : R.id.btnNegative));
    }
}
