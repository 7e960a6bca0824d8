/*
 * Runs the anchor's push screen from PusherTestBase against the test server and a simulated clock,
 * one feature per test. The tests cover starting and stopping the live, chat in both directions,
 * the top counters, the bottom buttons and their panels, a dragged product column, a product
 * explanation with its ten-second minimum, beauty levels and the debug button. The three static
 * helpers at the end find the product column, drag a view with touch events and collect views of
 * one type; LivePusherRulesTest uses them too.
 */
package com.rensatro.tklive.activity.pusher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.blankj.utilcode.util.ScreenUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensatro.tklive.aatest.TestActivity;
import com.rensatro.tklive.activity.LiveEndActivity;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.dialog.InputDialog;
import com.rensatro.tklive.dialog.MoreDialog;
import com.rensatro.tklive.model.ChatMsg;
import com.rensatro.tklive.model.LiveResult;
import com.rensatro.tklive.util.AppUtils;
import com.rensatro.tklive.widget.beauty.BeautyPopupWindow;
import com.wxbocai.live.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LivePusherJobsTest extends PusherTestBase {

    @Test
    public void startLivePushesToTheRoomAndStartsItOnTheServer() {
        open();
        startLive();
        // Starting must set the pusher pushing, post startLive with the room id and leave the
        // server reporting the room as live.
        assertTrue(pusherState("pushing", pusher()));
        assertEquals(room.getId(), server.received("live/startLive").get(0).get("live_id"));
        assertTrue(post("live/live-isLive", "live_id", room.getId()).get("is_live").getAsBoolean());
        later(Duration.ofSeconds(2));
        // After two simulated seconds the net speed label must show exactly one decimal place,
        // such as "12.5KB/s".
        assertTrue(text(views().getTopFragment().requireView(), R.id.tvNetSpeed).matches("\\d+\\.\\dKB/s"));
    }

    @Test
    public void stopEndsTheLiveAndOpensTheEndPageWithTheResult() {
        open();
        startLive();
        // Back while live asks for confirmation, and in that dialog the negative button is the one
        // that ends the live.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        idle();
        assertFalse(pusherState("pushing", pusher()));
        assertEquals(1, server.received("live/stopLive").size());
        android.content.Intent end = nextStarted();
        assertEquals(LiveEndActivity.class.getName(), end.getComponent().getClassName());
        // The end page must receive this room's result under the Live_Result extra.
        assertEquals(room.getId(), ((LiveResult) end.getSerializableExtra("Live_Result")).getLiveId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatPublishedToTheRoomTopicAppearsInTheMessageList() {
        open();
        // Waits for the room topic subscription so the published message is not lost before the
        // screen listens.
        awaitSubscribed();
        server.publish(topic(), chat(1, "Hello anchor"));
        await(() -> {
            for (ChatMsg m : views().getMessageFragment().getMessages()) {
                if ("Hello anchor".equals(m.getMsg().getContent()) && "Ann".equals(m.getName())) return true;
            }
            return false;
        });
    }

    @Test
    public void messageTypedInTheInputBarIsSentToTheServer() {
        open();
        View bottom = views().getBotFragment().requireView();
        click(bottom, R.id.btnMore);
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Comments are opened from the More popup's "评论" item, which shows the input dialog.
        findText(more.getContentView(), "评论").performClick();
        idle();
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etInput)).setText("Hi all");
        input.findViewById(R.id.btnSend).performClick();
        idle();
        Map<String, String> sent = server.received("community/liveClass-addLive").get(0);
        assertEquals(room.getId(), sent.get("live_id"));
        // The message is sent as JSON with type 1 and the typed text, and the dialog must close
        // after sending.
        assertEquals("{\"type\":1,\"content\":\"Hi all\"}", sent.get("msg"));
        assertFalse(input.isShowing());
    }

    @Test
    public void topInfoCountsFollowTheRoomMessages() {
        open();
        awaitSubscribed();
        // Type 58 carries fan and popularity counts and type 47 carries the like count; all three
        // labels must pick them up.
        server.publish(topic(), chat(58, null, "fansNum", "7", "popularity", "345"));
        server.publish(topic(), chat(47, null, "num", 9));
        View top = views().getTopFragment().requireView();
        await(() -> text(top, R.id.tvAttentionCount).equals("7") && text(top, R.id.tvPopularityValue).equals("345")
                && text(top, R.id.tvZanCount).equals("9"));
        await(() -> text(top, R.id.tvFluxLeft).equals("流量100GB"));
        click(top, R.id.tvGiftRank);
        // The gift rank screen is added as a child fragment under the tag "javaClass".
        assertNotNull(views().getTopFragment().getChildFragmentManager().findFragmentByTag("javaClass"));
    }

    @Test
    public void bottomControlsRouteToTheirPanels() {
        open();
        View bottom = views().getBotFragment().requireView();
        click(bottom, R.id.btnBeauty);
        BeautyPopupWindow beauty = ReflectionHelpers.getField(activity, "beautyPopupWindow");
        assertTrue(beauty.isShowing());
        // The More button is hidden while the beauty popup is open and must come back within 300
        // ms of the popup closing.
        assertEquals(View.GONE, bottom.findViewById(R.id.btnMore).getVisibility());
        beauty.dismiss();
        later(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, bottom.findViewById(R.id.btnMore).getVisibility());

        click(bottom, R.id.btnMotion);
        // The motion button switches the pusher away from the front camera.
        assertFalse(pusherState("frontCamera", pusher()));
        click(bottom, R.id.btnCommodity);
        assertNotNull(views().getFloatingFragment().getChildFragmentManager().findFragmentByTag("CommodityDialog"));
        click(bottom, R.id.btnMusic);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("javaClass"));
        click(bottom, R.id.btnMore);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof MoreDialog);
    }

    @Test
    public void draggedCommodityColumnIsSavedAsPercentsOfTheScreen() {
        // Saves a product overlay at top 10 and left 5 before the screen opens, so the column is
        // already shown when the drag starts.
        post("live/live-auxiliaryFunc", "live_id", room.getId(), "type", "6",
                "content", "{\"top\":10,\"left\":5,\"products\":[{\"id\":\"101001\",\"is_show\":true}]}");
        open();
        later(Duration.ofMillis(100));
        View column = commodityColumn((ViewGroup) views().getFloatingFragment().requireView());
        // A drag of 40 by 60 pixels moves the column, and the new spot must not be posted right
        // away.
        drag(column, 40, 60);
        assertTrue(server.received("live/live-auxProPosition").isEmpty());
        // Three seconds later the position is saved as percents of the screen size; an x of 108 on
        // a 1080-pixel-wide screen is saved as left 10.
        later(Duration.ofSeconds(3));
        JsonObject saved = JsonParser.parseString(server.received("live/live-auxProPosition").get(0).get("content")).getAsJsonObject();
        assertEquals(column.getX() * 100f / ScreenUtils.getScreenWidth(), saved.get("left").getAsFloat(), 0.01);
        assertEquals(column.getY() * 100f / ScreenUtils.getScreenHeight(), saved.get("top").getAsFloat(), 0.01);
    }

    @Test
    public void explainedCommodityShowsItsCardAndEndsAfterTenSeconds() {
        open();
        startLive();
        click(views().getBotFragment().requireView(), R.id.btnCommodity);
        View dialog = views().getFloatingFragment().getChildFragmentManager().findFragmentByTag("CommodityDialog").requireView();
        // "讲解" in the product dialog starts explaining the first product and puts an end button on
        // the overlay.
        findText(dialog, "讲解").performClick();
        idle();
        View floating = views().getFloatingFragment().requireView();
        android.widget.TextView end = floating.findViewById(R.id.btnEnd);
        assertEquals("结束讲解", end.getText().toString());

        android.app.Dialog before = ShadowDialog.getLatestDialog();
        end.performClick();
        // Before 10 s have passed, tapping end opens no new dialog, so the latest dialog is still
        // the one from before.
        assertEquals("no end before 10 s", before, ShadowDialog.getLatestDialog());
        // Moving server time 11 s ahead lets end ask for confirmation. Confirming posts the
        // explanation for product 101001 and removes the button.
        AppUtils.setServerTime(System.currentTimeMillis() + 11_000);
        end.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertEquals("101001", server.received("live/explain-create").get(0).get("product_id"));
        assertNull(floating.findViewById(R.id.btnEnd));
    }

    @Test
    public void beautyLevelsReachThePushersBeautyManager() {
        open();
        click(views().getBotFragment().requireView(), R.id.btnBeauty);
        BeautyPopupWindow beauty = ReflectionHelpers.getField(activity, "beautyPopupWindow");
        List<SeekBar> bars = collect(beauty.getContentView(), SeekBar.class, new ArrayList<>());
        // In the popup's seek bar order, bar 3 sets the face slim level and bar 0 sets the second
        // entry of the pusher's beauty filter array.
        bars.get(3).setProgress(6);
        bars.get(0).setProgress(7);
        Map<String, Float> levels = ReflectionHelpers.getField(pusher().getBeautyManager(), "levels");
        assertEquals(6f, levels.get("faceSlim"), 0);
        assertArrayEquals(new int[]{0, 7, 3, 2}, ReflectionHelpers.getField(pusher(), "beautyFilter"));
    }

    @Test
    public void debugButtonOpensTheTestScreen() {
        open();
        // The first floating action button in the content view opens TestActivity.
        collect(activity.findViewById(android.R.id.content), FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        assertEquals(TestActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Finds the product column as the first LinearLayout child whose own first child has a tag
     * containing "_O_". String.valueOf turns a missing tag into "null", so untagged children never
     * match. Finding no match fails the test.
     */
    static View commodityColumn(ViewGroup floating) {
        for (int i = 0; i < floating.getChildCount(); i++) {
            View v = floating.getChildAt(i);
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() > 0
                    && String.valueOf(((LinearLayout) v).getChildAt(0).getTag()).contains("_O_")) {
                return v;
            }
        }
        throw new AssertionError("no commodity column");
    }

    /**
     * Sends a down at (10, 10), a move halfway, a move to the end and an up, 10 ms apart, in the
     * view's own coordinates. For dx 40 the moves go to x 30 and then x 50.
     */
    static void drag(View v, float dx, float dy) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    /**
     * Walks the tree depth-first, root first, adds every view of the type to out and returns that
     * same list.
     */
    static <T extends View> List<T> collect(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }
}
