/*
 * Each tools test first logs in an anchor against the AppTestBase test server, using the
 * verification code the server recorded. It creates and starts a live room for anchor 103, creates
 * a room for anchor 101 and records it in LiveDataHolder, then builds a started activity. call and
 * post send requests, while show and add attach fragments to that activity and call idle.
 */
package com.rensatro.tklive.tools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landalin.xlib.http.HttpManager;
import com.rensatro.tklive.AppTestBase;
import com.rensatro.tklive.common.LiveDataHolder;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastResultCallback;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A logged-in anchor with a room (its ids in LiveDataHolder, as the pusher sets them), a second
 * anchor's room that is live, and an activity to show the tools in.
 */
public abstract class ToolsTestBase extends AppTestBase {
    /**
     * Created again in every run from HttpManager's shared instance.
     */
    protected Api api;
    protected AppCompatActivity activity;
    protected String otherRoom;

    @Before
    public void anchorWithRoom() throws Exception {
        api = HttpManager.getInstance().create(Api.class);
        // The code is not known in advance: the server records it for the phone and lastCode reads
        // it back, so sendVerifyCode must come first.
        call(api.sendVerifyCode("13900000001"));
        Map<String, String> login = new HashMap<>();
        login.put("phone", "13900000001");
        login.put("code", server.lastCode("13900000001"));
        call(api.loginCommon(login));
        // Room "Other room" (wid 103) is started live; the anchor's own room is only created.
        otherRoom = post("community/liveClass-postLive", "wid", "103", "title", "Other room").get("id").getAsString();
        call(api.startLive(Map.of("live_id", otherRoom, "wid", "103")));
        // LiveDataHolder fields are static, and each run overwrites them; groupId is "g" plus the
        // room id, so room 7 gives "g7".
        LiveDataHolder.liveId = post("community/liveClass-postLive", "wid", "101", "title", "My room").get("id").getAsString();
        LiveDataHolder.wid = "101";
        LiveDataHolder.groupId = "g" + LiveDataHolder.liveId;
        LiveDataHolder.unid = "u101";
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * The result is set only if onSuccess runs before subscribe returns; an asynchronous or failed
     * request yields null. The one-element array is what the anonymous callback can write to.
     */
    protected static <T> T call(Observable<T> request) {
        Object[] out = new Object[1];
        request.subscribe(new ToastResultCallback<T>() {
            @Override
            protected void onSuccess(T data) {
                out[0] = data;
            }
        });
        return (T) out[0];
    }

    /** A request whose reply fields no model reads (the new room's id). */
    protected JsonObject post(String path, String... kv) throws Exception {
        // kv alternates names and values, so ("wid", "101", "title", "My room") adds two fields;
        // an odd count throws on the last name.
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        Request request = new Request.Builder().url(server.baseUrl() + path).post(form.build()).build();
        // Bypasses Api and its callbacks: it runs the call synchronously on the shared OkHttp
        // client and parses the body as one JSON object.
        return JsonParser.parseString(HttpManager.getInstance().getOkHttpClient().newCall(request).execute().body().string())
                .getAsJsonObject();
    }

    protected <T extends DialogFragment> T show(T dialog) {
        // The tag is the dialog's simple class name, which recreatedDialogKeepsOneAlbumList uses
        // to find the restored dialog.
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        idle();
        return dialog;
    }

    protected <T extends Fragment> T add(T fragment) {
        // commitNow adds the fragment at once, and idle then runs what it posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    protected static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
