package com.rensatro.tklive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.landalin.xlib.http.HttpManager;
import com.rensatro.stubs.server.StandInServer;
import com.rensatro.tklive.http.Api;
import com.rensatro.tklive.http.ToastResultCallback;
import com.rensatro.tklive.model.LoginInfo;

import io.reactivex.Observable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app (TKApplication from the manifest) against the stand-in server on a free 127.0.0.1
 * port, set as the app's base URL. Rx io and main-thread work runs at once on the test thread;
 * {@link #idle()} runs what was posted to the main looper (event-bus deliveries).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own data directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        server = StandInServer.start(0);
        HttpManager.getInstance().setBaseUrl(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest toast's text, whether made with makeText or (as ToastUtils does) with a view. */
    protected static String toastText() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return firstText(toast.getView()).getText().toString();
    }

    private static TextView firstText(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Runs the request the way the app does; the parsed reply, or null when it failed. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Observable<T> request) {
        Object[] out = new Object[1];
        request.compose(HttpManager.applySchedulers()).subscribe(new ToastResultCallback<T>() {
            @Override
            protected void onSuccess(@NonNull T data) {
                out[0] = data;
            }
        });
        return (T) out[0];
    }

    protected static Api api() {
        return HttpManager.getInstance().create(Api.class);
    }

    /** Logs in with a verification code, as the login screen does. */
    protected LoginInfo login(String phone) {
        call(api().sendVerifyCode(phone));
        Map<String, String> form = new HashMap<>();
        form.put("phone", phone);
        form.put("code", server.lastCode(phone));
        return call(api().loginCommon(form));
    }
}
