/*
 * Sets up each pusher test and gives it helpers to drive LivePusherActivity. openRoom logs in an
 * anchor, creates a live through the app's API, reads the first room of the room list back as the
 * test room, and stores a broker URI in the MQTT server pref before any screen opens. open builds
 * the activity through setup on that room. The other helpers click views, poll conditions while
 * idling, and read private fields by reflection. closeRoom tears the activity down and resets the
 * static state that would otherwise carry over into the next test.
 */
package com.rensatro.tklive.activity.pusher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.model.LiveRoom;
import com.rensatro.tklive.mqtt.MqttManager;
import com.rensatro.tklive.util.AppUtils;
import com.rensatro.tklive.util.PrefStore;
import com.tencent.rtmp.TXLivePusher;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A room of a logged-in anchor on the stand-in server, the broker as the app's MQTT server, and
 * LivePusherActivity opened on the room. Replies reach the main thread through its looper, as in
 * the app, so the screen's own order of steps holds.
 */
public abstract class PusherTestBase extends AppTestBase {

    /**
     * Taken from index 0 of the room list after the live is created, and handed to the activity as
     * its "LiveInfo" extra.
     */
    protected LiveRoom room;
    /**
     * Stays null until open() runs, and closeRoom relies on that to skip teardown in tests that
     * never open the screen.
     */
    protected ActivityController<LivePusherActivity> controller;
    protected LivePusherActivity activity;

    @Before
    public void openRoom() throws Exception {
        login("13800000005");
        Map<String, String> form = new HashMap<>();
        form.put("wid", "101");
        form.put("title", "Spring sale");
        form.put("content", "Welcome to the sale");
        // The live must exist before the room list is read, otherwise entry 0 of the list would be
        // missing or would be a different room.
        call(api().postLive(form));
        room = new Gson().fromJson(post("live/liveList-roomList", "offset", "0").getAsJsonArray("list").get(0), LiveRoom.class);
        // Written before open(), so the screen finds the broker's URI in place from its first
        // lifecycle step.
        PrefStore.putPref("mqtt_server_uri", server.startBroker());
        // Clears any scheduler override, so work sent to the Android main thread queues on the
        // main looper and only runs when the test idles it.
        RxAndroidPlugins.reset();
    }

    @After
    public void closeRoom() {
        // Skips tests that never opened a screen and screens the test already destroyed; pause,
        // stop and destroy are called in lifecycle order.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // These are statics, so they outlive a single test; they are reset so the next test does
        // not start out living or explaining, and does not inherit a skewed server time.
        LiveDataHolder.INSTANCE.clear();
        ExplainCommodityPanel.explaining = false;
        AppUtils.setServerTime(System.currentTimeMillis());
    }

    /** A form POST to the stand-in server, outside the app; the reply's JSON. */
    protected JsonObject post(String path, String... kv) {
        FormBody.Builder body = new FormBody.Builder();
        // Reads kv as key/value pairs, so post("p", "offset", "0") sends offset=0; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            body.add(kv[i], kv[i + 1]);
        }
        Request request = new Request.Builder().url(server.baseUrl() + path).post(body.build()).build();
        // Runs synchronously on the test thread through the app's own OkHttp client, and
        // try-with-resources closes the response; an IOException is rethrown unchecked so tests
        // need not declare it.
        try (Response r = HttpManager.getInstance().getOkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected LivePusherActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePusherActivity.class).putExtra("LiveInfo", room);
        // setup() takes the activity through create, start and resume before any looper work is
        // idled.
        controller = Robolectric.buildActivity(LivePusherActivity.class, intent).setup();
        activity = controller.get();
        idle();
        // The second pass gives work that was queued during the first one a turn before the caller
        // looks at the screen.
        idle();
        return activity;
    }

    protected LiveBaseViewFragment views() {
        // Private fields are read by name, so renaming them in the activity breaks these helpers
        // only at run time.
        return ReflectionHelpers.getField(activity, "liveViewFragment");
    }

    protected TXLivePusher pusher() {
        return ReflectionHelpers.getField(activity, "pusher");
    }

    /**
     * The named field must hold a boolean, because the reflective read is unboxed into the return
     * value.
     */
    protected static boolean pusherState(String field, TXLivePusher pusher) {
        return ReflectionHelpers.getField(pusher, field);
    }

    /** Taps "start live" and waits for the live to start on the server. */
    protected void startLive() {
        views().getBotFragment().requireView().findViewById(com.wxbocai.live.R.id.tvStartLive).performClick();
        await(() -> LiveDataHolder.INSTANCE.isLiving());
    }

    /**
     * Polls up to 1500 times, idling and sleeping 10 ms on each pass, so a test waits at least 15
     * s before it fails; the condition is checked once more, and a false result fails the
     * assertion instead of hanging the test.
     */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A room message as the server publishes it: sender, and msg {type, content, extra pairs}. */
    protected static Map<String, Object> chat(int type, String content, Object... kv) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", type);
        msg.put("content", content);
        for (int i = 0; i < kv.length; i += 2) {
            msg.put((String) kv[i], kv[i + 1]);
        }
        Map<String, Object> chat = new HashMap<>();
        chat.put("user_id", "u7");
        chat.put("name", "Ann");
        chat.put("msg", msg);
        return chat;
    }

    protected String topic() {
        return "live/" + room.getId();
    }

    protected static void awaitSubscribed() {
        // A non-null topics field in MqttManager is taken as the sign that the screen has
        // subscribed.
        await(() -> ReflectionHelpers.getField(MqttManager.getInstance(), "topics") != null);
    }

    protected static TextView findText(View root, String text) {
        // Walks the tree depth-first in child order and returns the first match, or null;
        // contentEquals compares the characters of any CharSequence, including styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted() {
        // Removes and returns the next recorded started intent, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void later(Duration duration) {
        // Moves the main looper's clock forward, running tasks that were posted with delays up to
        // that point.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles after the click so that handlers posted by the click have run before the caller
        // checks anything.
        idle();
    }
}
