package com.rensatro.tklive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landalin.xlib.http.HttpManager;
import com.rensatro.stubs.server.StandInServer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app (TKApplication from the manifest) against the stand-in server on a free 127.0.0.1
 * port, set as the app's base URL. Rx io and main-thread work runs at once on the test thread;
 * {@link #idle()} runs what was posted to the main looper (event-bus deliveries).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startServer() {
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
}
