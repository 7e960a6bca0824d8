/*
 * Checks the rules the push screen applies to room messages, server checks and overlays. deliver
 * hands a message straight to the MQTT manager's callback, so no broker round trip is needed, and
 * dialogMessage reads the text of the newest dialog. The tests cover routing by message type,
 * muting a viewer, ending a live after missed checks or a long absence, and used-up traffic. They
 * also cover the ad and banner dialogs, mirror and landscape, a relayed room, overlay positions,
 * union anchor cards, a retried check on return, rotation while live and unsubscribing the overlay
 * fragment.
 */
package com.rensatro.tklive.activity.pusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.google.gson.Gson;
import com.rensatro.tklive.activity.LiveEndActivity;
import com.rensatro.tklive.mqtt.MqttManager;
import com.rensatro.tklive.mqtt.MqttMessageCallback;
import com.wxbocai.live.R;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class LivePusherRulesTest extends PusherTestBase {

    /** Hands a room message to the screen as MQTT does. */
    private void deliver(Map<String, Object> chat) {
        // Reads the callback the manager holds, the same one a broker delivery would call.
        MqttMessageCallback callback = ReflectionHelpers.getField(MqttManager.getInstance(), "callback");
        callback.messageArrived(topic(), new MqttMessage(new Gson().toJson(chat).getBytes(StandardCharsets.UTF_8)));
        // Runs the main-thread work the message posts so its effect can be asserted right away.
        idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void roomMessagesGoWhereTheirTypeSays() {
        open();
        View top = views().getTopFragment().requireView();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();

        // Type 73 sets the star level, and 25300 stars must show in ten-thousands as "2w+".
        deliver(chat(73, "{\"current\":{\"lev\":2,\"star\":25300}}"));
        assertEquals("• 2w+星光", text(top, R.id.tvLev));
        // Type 82 fills the VIP list, and the VIP count label must show its total of 3.
        deliver(chat(82, null, "list", "[{\"thumb_pic\":\"\",\"lev\":\"1\"}]", "total", 3));
        assertEquals("3", text(top, R.id.tvVIPCount));
        // Type 83 with an anchor shows the union anchor card; type 83 with empty content clears
        // it.
        deliver(chat(83, "{\"id\":\"9\",\"name\":\"Union anchor\",\"live_status\":1,\"is_show\":true}"));
        assertNotNull(findText(floating, "关注我有福利"));
        deliver(chat(83, ""));
        assertEquals(null, findText(floating, "关注我有福利"));
        // Type 55 shows a product preview card whose price label reads "￥20".
        deliver(chat(55, "{\"id\":\"101002\",\"name\":\"Tea\",\"price\":\"20\",\"product_type\":1}"));
        assertEquals("￥20", text(floating, R.id.btnEnd));
        // Type 57 sets the red envelope count.
        deliver(chat(57, null, "red_paper_num", 3));
        assertEquals("3", text(floating, R.id.tvRedEnvelopeCount));
        // Type 54 with sub_type 1 is a warning: it shows its text in a dialog but must not close
        // the screen.
        deliver(chat(54, "Please mind your words", "sub_type", 1));
        assertEquals("Please mind your words", dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingAViewerMutesThemAndDoubleTapTogglesLargeText() {
        open();
        Map<String, Object> hello = chat(1, "Hello");
        // Gives the message a sender id, which the mute request must carry.
        hello.put("user_id", room.getId() + "-v1");
        deliver(hello);
        androidx.recyclerview.widget.RecyclerView list = views().getMessageFragment().requireView().findViewById(R.id.recyclerView);
        java.util.List<com.rensatro.tklive.model.ChatMsg> messages = views().getMessageFragment().getMessages();
        // Waits until the message is last in the list and its row is bound, so the tap reaches a
        // real view.
        await(() -> messages.size() > 0 && "Hello".equals(messages.get(messages.size() - 1).getMsg().getContent())
                && list.findViewHolderForAdapterPosition(messages.size() - 1) != null);
        View item = list.findViewHolderForAdapterPosition(messages.size() - 1).itemView;
        // Tapping the name asks to mute Ann, and confirming posts can_speak "0" for that viewer.
        item.findViewById(R.id.tvName).performClick();
        assertEquals("确定禁言: Ann?\n禁言后，Ta可在直播间发消息，但其他用户均看不见Ta发的消息。", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertEquals("0", server.received("live/live-setCanTalk").get(0).get("can_speak"));
        assertEquals(room.getId() + "-v1", server.received("live/live-setCanTalk").get(0).get("set_user_id"));

        // Two taps on the row turn on the large-text filter and store 1 under live_msg_size.
        item.performClick();
        item.performClick();
        assertTrue(((com.rensatro.tklive.adapter.LiveMessageAdapter) list.getAdapter()).isFilterEnabled());
        assertEquals(1, (int) com.rensatro.tklive.util.PrefStore.getPref("live_msg_size", 0));
    }

    @Test
    public void liveCheckEndsTheLiveAfterThreeMissedChecksInARow() {
        open();
        startLive();
        // Ends the live on the server behind the screen's back, so the screen's live checks now
        // find it not live.
        post("live/stopLive", "live_id", room.getId());
        later(Duration.ofMinutes(2));
        later(Duration.ofMinutes(1));
        // Three minutes in, the network-ended dialog must not have appeared yet; by the fourth
        // minute it must show.
        assertNotEquals("网络异常，直播已结束", dialogMessage());
        later(Duration.ofMinutes(1));
        assertEquals("网络异常，直播已结束", dialogMessage());
    }

    @Test
    public void backAfterLongLeaveFindsTheLiveEnded() {
        open();
        startLive();
        // Pausing the activity pauses the pusher, and the live is then ended on the server while
        // the screen is away.
        controller.pause();
        assertTrue(pusherState("paused", pusher()));
        post("live/stopLive", "live_id", room.getId());
        controller.resume();
        idle();
        // On return the check finds the live gone and tells the anchor it ended after a long
        // absence.
        assertEquals("长时间离开，直播已结束", dialogMessage());
    }

    @Test
    public void usedUpFluxStopsThePushAndShowsTheMask() {
        open();
        startLive();
        // Type 20 marks the traffic as used up: the mask shows, pushing stops and stopLive is
        // posted once.
        deliver(chat(20, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFluxMask).getVisibility());
        assertFalse(pusherState("pushing", pusher()));
        assertEquals(1, server.received("live/stopLive").size());
        activity.onBackPressed();
        // With the mask shown, back goes straight to the end page.
        assertEquals(LiveEndActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tappedOverlayOpensTheAdDialogOnItsTabWhereEditsAreSaved() {
        // Seeds a visible product overlay so that the column exists to be tapped.
        post("live/live-auxiliaryFunc", "live_id", room.getId(), "type", "6",
                "content", "{\"products\":[{\"id\":\"101001\",\"is_show\":true}]}");
        open();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();
        LivePusherJobsTest.commodityColumn(floating).performClick();
        idle();
        androidx.fragment.app.Fragment dialog = views().getFloatingFragment().getChildFragmentManager()
                .findFragmentByTag("LiveADCategoryDialog");
        androidx.viewpager.widget.ViewPager pager = LivePusherJobsTest.collect(dialog.requireView(),
                androidx.viewpager.widget.ViewPager.class, new java.util.ArrayList<>()).get(0);
        // Tapping the column opens the ad dialog on its first tab.
        assertEquals(0, pager.getCurrentItem());
        android.widget.CheckBox shown = LivePusherJobsTest.collect(dialog.requireView(), android.widget.CheckBox.class,
                new java.util.ArrayList<>()).get(0);
        shown.setChecked(false);
        idle();
        // Index 1 is used because index 0 is the seeding post. Unchecking the first checkbox must
        // save the overlay as hidden and remove its product images.
        Map<String, String> saved = server.received("live/live-auxiliaryFunc").get(1);
        assertEquals("6", saved.get("type"));
        assertTrue(saved.get("content").contains("\"is_show\":false"));
        assertEquals(0, LivePusherJobsTest.collect(floating, android.widget.ImageView.class, new java.util.ArrayList<>())
                .stream().filter(v -> v.getId() == R.id.ivPic).count());
    }

    @Test
    public void bannerChosenInTheAdDialogIsEditedAndSaved() {
        open();
        // No overlay is seeded here, so the first auxiliaryFunc post, at index 0, is the banner
        // save.
        views().getFloatingFragment().showAllAdCategories();
        idle();
        androidx.fragment.app.FragmentManager fm = views().getFloatingFragment().getChildFragmentManager();
        View tabs = fm.findFragmentByTag("LiveADCategoryDialog").requireView();
        tabs.findViewById(R.id.llAllStreamer).performClick();
        idle();
        View config = fm.findFragmentByTag("StreamerConfigDialog").requireView();
        LivePusherJobsTest.collect(config, android.widget.EditText.class, new java.util.ArrayList<>()).get(0).setText("Free gifts today");
        // Typed text is previewed in the marquee before it is saved.
        assertEquals("Free gifts today", text(views().getFloatingFragment().requireView(), R.id.marquee));
        findText(config, "确定").performClick();
        idle();
        Map<String, String> saved = server.received("live/live-auxiliaryFunc").get(0);
        assertEquals("2", saved.get("type"));
        com.google.gson.JsonObject streamer = com.google.gson.JsonParser.parseString(saved.get("content")).getAsJsonObject();
        // The banner is saved as type 2 with style 1 and the typed content.
        assertEquals(1, streamer.get("style").getAsInt());
        assertEquals("Free gifts today", streamer.get("content").getAsString());
    }

    @Test
    public void moreSwitchesTurnMirrorOffAndTheLiveToLandscape() {
        open();
        View bottom = views().getBotFragment().requireView();
        click(bottom, R.id.btnMore);
        android.widget.PopupWindow more = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(more.getContentView(), "镜像").performClick();
        assertFalse(pusherState("mirror", pusher()));
        // Turning mirror off changes the pusher and is persisted under live_mirror.
        assertFalse(com.rensatro.tklive.util.PrefStore.getPref("live_mirror", true));

        // The landscape item closes the popup and asks for confirmation; confirming sets landscape
        // orientation and full screen.
        findText(more.getContentView(), "横屏直播").performClick();
        idle();
        assertFalse(more.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void relayedRoomPlaysTheRelayedStreamUntilTheRelayStops() {
        // Creates a second room, starts it and binds it as this room's relay through the test
        // server. This room is then reloaded from the room list, where it sits at index 1, so it
        // carries the relay.
        String other = post("community/liveClass-postLive", "wid", "101", "title", "Other").get("id").getAsString();
        post("live/startLive", "live_id", other);
        post("community/liveClass-transBind", "live_id", room.getId(), "trans_live_id", other);
        room = new Gson().fromJson(post("live/liveList-roomList", "offset", "0").getAsJsonArray("list").get(1),
                com.rensatro.tklive.model.LiveRoom.class);
        open();
        com.tencent.rtmp.TXLivePlayer player = ReflectionHelpers.getField(activity, "player");
        // A relayed room plays the other stream with the player and creates no pusher.
        assertTrue(player.isPlaying());
        assertEquals(null, ReflectionHelpers.getField(activity, "pusher"));
        View bottom = views().getBotFragment().requireView();
        assertEquals("停止转播", text(bottom, R.id.tvStartLive));

        // Stopping the relay posts an unbind, stops the player, creates a pusher and restores the
        // start label.
        click(bottom, R.id.tvStartLive);
        assertEquals(1, server.received("community/liveClass-transUnbind").size());
        assertFalse(player.isPlaying());
        assertNotNull(pusher());
        assertEquals("开始视频直播", text(bottom, R.id.tvStartLive));
    }

    @Test
    public void overlayPositionsAreReadAsPercentsOfTheScreen() {
        String other = post("community/liveClass-postLive", "wid", "101", "title", "Other").get("id").getAsString();
        post("live/live-auxiliaryFunc", "live_id", room.getId(), "type", "6",
                "content", "{\"products\":[{\"id\":\"101001\",\"is_show\":true}]}");
        // The column is saved at top 25 and left 10, and the type 7 card for the other room at top
        // 50 and left 20.
        post("live/live-auxProPosition", "live_id", room.getId(), "content", "{\"top\":25,\"left\":10}");
        post("live/live-auxiliaryFunc", "live_id", room.getId(), "type", "7",
                "content", "[{\"id\":\"" + other + "\",\"is_show\":true,\"top\":50,\"left\":20}]");
        open();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();
        int w = ScreenUtils.getScreenWidth(), h = ScreenUtils.getScreenHeight();
        View column = LivePusherJobsTest.commodityColumn(floating);
        // Percents are applied as translations, so left 10 on a 1080-pixel width gives 108; the
        // 0.5 px tolerance allows for rounding.
        assertEquals(w * 0.10f, column.getTranslationX(), 0.5);
        assertEquals(h * 0.25f, column.getTranslationY(), 0.5);
        // The card is located as the parent of its state label.
        View card = (View) floating.findViewById(R.id.tvState).getParent();
        assertEquals(w * 0.20f, card.getTranslationX(), 0.5);
        assertEquals(h * 0.50f, card.getTranslationY(), 0.5);
    }

    @Test
    public void aSecondUnionAnchorReplacesTheLeftCardAndClearingRemovesIt() {
        open();
        ViewGroup floating = (ViewGroup) views().getFloatingFragment().requireView();
        deliver(chat(83, "{\"id\":\"9\",\"name\":\"Union anchor\",\"live_status\":1,\"is_show\":true}"));
        deliver(chat(83, "{\"id\":\"10\",\"name\":\"Next anchor\",\"live_status\":1,\"is_show\":true}"));
        // A second union anchor must replace the first card rather than add another one.
        assertEquals(null, findText(floating, "Union anchor"));
        assertNotNull(findText(floating, "Next anchor"));
        deliver(chat(83, ""));
        assertEquals(null, findText(floating, "关注我有福利"));
    }

    @Test
    public void leavingWhileOnlyAPreviewCardIsShownReportsNoExplanation() {
        open();
        // A type 55 preview card is not an explanation, so destroying the screen must post no
        // explain-create.
        deliver(chat(55, "{\"id\":\"101002\",\"name\":\"Tea\",\"price\":\"20\",\"product_type\":1}"));
        assertEquals("￥20", text(views().getFloatingFragment().requireView(), R.id.btnEnd));
        controller.pause().stop().destroy();
        idle();
        assertTrue(server.received("live/explain-create").isEmpty());
    }

    @Test
    public void failedCheckOnReturnIsTriedAgainAndThePushResumes() {
        open();
        startLive();
        controller.pause();
        // The check on return fails once with a 500, so the pusher must stay paused.
        server.failNext("live/live-isLive", 500, "Network busy");
        controller.resume();
        idle();
        assertTrue(pusherState("paused", pusher()));
        // Three seconds later the check is tried again, succeeds and lets the push resume.
        later(Duration.ofSeconds(3));
        await(() -> !pusherState("paused", pusher()));
    }

    @Test
    public void liveTypeChooserStaysHiddenWhenTurnedBackToPortraitWhileLive() {
        open();
        startLive();
        android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The second change gets its own copy, so the two configurationChange calls do not share
        // one object.
        config = new android.content.res.Configuration(config);
        config.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        // Turning back to portrait while live must not show the live type chooser again.
        assertEquals(View.GONE, views().getBotFragment().requireView().findViewById(R.id.groupLiveTypeChecker).getVisibility());
    }

    @Test
    public void closedRoomLeavesNoBusSubscriptionOnItsOverlayFragment() {
        open();
        ChildViewFloatingFragment floating = views().getFloatingFragment();
        controller.pause().stop().destroy();
        // Reads the default bus's channel map by reflection; after destroy, no channel's
        // subscriber list may still hold the overlay fragment.
        Map<Object, Object> channels = ReflectionHelpers.getField(com.landalin.xlib.eventbus.EventBus.getDefault(), "channels");
        for (Object channel : channels.values()) {
            assertFalse(((java.util.List<?>) ReflectionHelpers.getField(channel, "subscribers")).contains(floating));
        }
    }
}
