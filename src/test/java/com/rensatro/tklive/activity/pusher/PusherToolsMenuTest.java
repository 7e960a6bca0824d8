/*
 * Opens the pusher's More popup and checks what its items do: posts recorded by the test server,
 * dialogs and fragments looked up by tag, views added to the floating layer, and activities
 * started with a URL extra. more() opens a fresh popup for each tap and finds the item by its
 * label, so one test can tap several items in a row. The room-ad tests tick check boxes in the
 * tabs of LiveADCategoryDialog, wait for the matching save requests, and then compare the floating
 * layer and what live-init returns.
 */
package com.rensatro.tklive.activity.pusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.fragment.AnchorADFragment;
import com.rensatro.tklive.fragment.CommodityADFragment;
import com.rensatro.tklive.fragment.PictureADFragment;
import com.rensatro.tklive.view.DragScaleImageView;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The pusher's More menu items that open the live tools. */
public class PusherToolsMenuTest extends PusherTestBase {

    /** Taps an item of a new More menu; the button drops taps a second apart by the wall clock. */
    private void more(String item) throws InterruptedException {
        Thread.sleep(1000);
        click(views().getBotFragment().requireView(), R.id.btnMore);
        // The latest popup is the one btnMore just opened; a label that is not in it makes
        // findText return null, and the click then throws.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(more.getContentView(), item).performClick();
        idle();
    }

    private List<String> noticeChecks() {
        List<String> checks = new ArrayList<>();
        // The server records posts per path in the order they arrived, so the list keeps the order
        // of the notices that were sent.
        for (Map<String, String> form : server.received("community/liveClass-liveNotice")) {
            checks.add(form.get("check"));
        }
        return checks;
    }

    @Test
    public void fansAreNotifiedInTwoStepsOnceInHalfAnHour() throws InterruptedException {
        open();
        startLive();
        // Starting the live raises a prompt; confirming it is expected to send two liveNotice
        // posts.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> noticeChecks().size() == 2);
        Dialog asked = ShadowDialog.getLatestDialog();

        // The menu item adds one more notice with check=1 and raises no new dialog, so the latest
        // dialog is still the one captured above.
        more("通知粉丝");
        await(() -> noticeChecks().size() == 3);
        // One more idle lets any dialog raised by the reply appear before the comparison.
        idle();
        assertEquals(List.of("1", "0", "1"), noticeChecks());
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuSendsRedEnvelopesAndOpensMutedListAndTheRoomsPages() throws InterruptedException {
        open();
        awaitSubscribed();
        more("红包");
        View config = activity.getSupportFragmentManager().findFragmentByTag("RedEnvelopeConfigDialog").requireView();
        ((EditText) config.findViewById(R.id.etAmount)).setText("0.01");
        ((EditText) config.findViewById(R.id.etNum)).setText("3");
        // A total of 0.01 split across 3 envelopes is below the per-envelope minimum, so the send
        // is refused with a toast.
        config.findViewById(R.id.btnSend).performClick();
        await(() -> "Each envelope needs at least 0.01".equals(toastText()));
        ((EditText) config.findViewById(R.id.etAmount)).setText("1");
        // A total of 1 across 3 passes the check, and the red-envelope flag then appears on the
        // floating layer.
        config.findViewById(R.id.btnSend).performClick();
        View flag = views().getFloatingFragment().requireView().findViewById(R.id.ivRedEnvelopeFlag);
        await(() -> flag.getVisibility() == View.VISIBLE);
        flag.performClick();
        idle();
        assertNotNull(views().getFloatingFragment().getChildFragmentManager().findFragmentByTag("RedEnvelopeRecordDialog"));
        more("禁言名单");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MuteUserListDialog"));
        // Each page item starts an activity whose URL extra is the room's matching link; the union
        // link is the server's base URL plus union/ and the room id.
        for (String[] page : new String[][]{{"数据统计", room.getStatistic_url()}, {"订单", room.getOrder_top_url()},
                {"联盟", server.baseUrl() + "union/" + room.getId()}}) {
            more(page[0]);
            assertEquals(page[1], nextStarted().getStringExtra("URL"));
        }
    }

    /** The check boxes of a tab of the room-ad dialog. */
    private List<CheckBox> tab(Class<? extends Fragment> type) {
        // The dialog is looked up again on every call, so the helper always sees the current
        // instance; an AssertionError is thrown when no child fragment has the wanted type.
        Fragment dialog = views().getFloatingFragment().getChildFragmentManager().findFragmentByTag("LiveADCategoryDialog");
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return LivePusherJobsTest.collect(f.requireView(), CheckBox.class, new ArrayList<>());
            }
        }
        throw new AssertionError(type);
    }

    private String lastSaved(String path, String key) {
        List<Map<String, String>> posts = server.received(path);
        // Returns the named field of the most recent post to the path, and throws when nothing was
        // posted there.
        return posts.get(posts.size() - 1).get(key);
    }

    /** The room's picture ads as live-init gives them. */
    private com.google.gson.JsonArray savedPictures() {
        // Reads the picture list from the define.list field of a fresh live-init reply.
        return post("live/live-init", "live_id", room.getId()).getAsJsonObject("define").getAsJsonArray("list");
    }

    @Test
    public void roomAdsOfferTheProductsPicturesAndAnchorsOfANewRoomAndPutUpWhatIsTicked() throws InterruptedException {
        // Creates another live for the same wid before the screen opens.
        post("community/liveClass-postLive", "wid", "101", "title", "Other room");
        open();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();
        more("房间广告");
        // The commodity and anchor tabs load asynchronously, so the test waits for 10 and 1 boxes
        // before it counts the 12 pictures.
        await(() -> tab(CommodityADFragment.class).size() == 10 && tab(AnchorADFragment.class).size() == 1);
        assertEquals(12, tab(PictureADFragment.class).size());
        tab(CommodityADFragment.class).get(0).setChecked(true);
        tab(PictureADFragment.class).get(0).setChecked(true);
        tab(AnchorADFragment.class).get(0).setChecked(true);
        // The three ticks together must produce one save of the define list and two auxiliaryFunc
        // posts before the floating layer is checked.
        await(() -> server.received("live/live-setAuxiliaryDefineList").size() == 1 && server.received("live/live-auxiliaryFunc").size() == 2);
        assertNotNull(LivePusherJobsTest.commodityColumn(floating));
        assertEquals(1, LivePusherJobsTest.collect(floating, DragScaleImageView.class, new ArrayList<>()).size());
        assertNotNull(floating.findViewById(R.id.tvState));
        assertTrue(lastSaved("live/live-auxiliaryFunc", "content").contains("\"is_show\":true"));
        assertTrue(lastSaved("live/live-setAuxiliaryDefineList", "list").contains("\"is_show\":1"));
        ((DialogFragment) views().getFloatingFragment().getChildFragmentManager().findFragmentByTag("LiveADCategoryDialog")).dismiss();
        // Closing the dialog posts live-AuxiliaryDefine, and live-init then reports the first
        // picture with is_show 1.
        await(() -> server.received("live/live-AuxiliaryDefine").size() == 1);
        assertEquals(12, savedPictures().size());
        assertEquals(1, savedPictures().get(0).getAsJsonObject().get("is_show").getAsInt());

        more("房间广告");
        await(() -> tab(CommodityADFragment.class).size() == 10 && tab(AnchorADFragment.class).size() == 1);
        for (Class<? extends Fragment> type : List.of(CommodityADFragment.class, PictureADFragment.class, AnchorADFragment.class)) {
            // On reopening, each first box is already ticked from the saved state; unticking all
            // three removes the product tag, the picture view and tvState.
            assertTrue(tab(type).get(0).isChecked());
            tab(type).get(0).setChecked(false);
        }
        await(() -> server.received("live/live-setAuxiliaryDefineList").size() == 2 && server.received("live/live-auxiliaryFunc").size() == 4);
        assertNull(floating.findViewWithTag("1_O_101001"));
        assertEquals(0, LivePusherJobsTest.collect(floating, DragScaleImageView.class, new ArrayList<>()).size());
        assertNull(floating.findViewById(R.id.tvState));
        assertEquals(12, savedPictures().size());
        assertEquals(0, savedPictures().get(0).getAsJsonObject().get("is_show").getAsInt());
    }

    @Test
    public void screenCaptureLiveStartsFromTheMenu() throws InterruptedException {
        open();
        more("录屏直播");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        await(() -> LiveDataHolder.INSTANCE.isLiving());
        assertTrue(LiveDataHolder.INSTANCE.isScreenCapture());
        assertEquals(room.getId(), server.received("live/startLive").get(0).get("live_id"));
        assertEquals(View.GONE, views().getBotFragment().requireView().findViewById(R.id.tvInfoTip).getVisibility());
    }

    @Test
    public void productTickedAboveAShownOneGoesAboveItInTheColumn() throws InterruptedException {
        // Two products are saved as shown before the screen opens, so the column starts out
        // holding 101003 and 101004.
        post("live/live-auxiliaryFunc", "live_id", room.getId(), "type", "6",
                "content", "{\"products\":[{\"id\":\"101003\",\"is_show\":true},{\"id\":\"101004\",\"is_show\":true}]}");
        open();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();
        more("房间广告");
        await(() -> tab(CommodityADFragment.class).size() == 10);
        // Ticking 101002, which sits above them in the list, puts it at the top of the column and
        // saves it with order_num 0.
        tab(CommodityADFragment.class).get(1).setChecked(true);
        ViewGroup column = (ViewGroup) LivePusherJobsTest.commodityColumn(floating);
        assertEquals("1_O_101002", column.getChildAt(0).getTag());
        assertEquals("1_O_101003", column.getChildAt(1).getTag());
        assertEquals("1_O_101004", column.getChildAt(2).getTag());
        assertTrue(lastSaved("live/live-auxiliaryFunc", "content").contains("{\"id\":\"101002\",\"is_show\":true,\"product_type\":1,\"order_num\":0}"));
    }

    @Test
    public void pictureAdMovedAndUntickedAtOnceIsNotSentAfterwards() throws InterruptedException {
        open();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();
        more("房间广告");
        await(() -> tab(PictureADFragment.class).size() == 12);
        tab(PictureADFragment.class).get(0).setChecked(true);
        idle();
        // The picture ad is dragged right after it is ticked and is unticked straight after the
        // drag.
        LivePusherJobsTest.drag(LivePusherJobsTest.collect(floating, DragScaleImageView.class, new ArrayList<>()).get(0), 40, 60);
        tab(PictureADFragment.class).get(0).setChecked(false);
        // Three seconds of delayed main-looper tasks run, and still no auxiliaryFunc post of type
        // 3 is sent.
        later(java.time.Duration.ofSeconds(3));
        for (Map<String, String> form : server.received("live/live-auxiliaryFunc")) {
            assertNotEquals("3", form.get("type"));
        }
    }
}
