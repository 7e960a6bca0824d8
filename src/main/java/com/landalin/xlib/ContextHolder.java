/*
 * Keeps the application context and a weak reference to the most recently created or resumed
 * activity, tracked through lifecycle callbacks that init registers. init must run first; until
 * then both getters return null.
 */
package com.landalin.xlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Holds the application context (set once by the Application with {@link #init}) and the
 * activity in front, which the loading dialogs show on.
 */
public final class ContextHolder {

    private static Context context;
    /**
     * Weak so a finished activity can still be collected, after which getTopActivity returns null;
     * pause and destroy do not clear it.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    private ContextHolder() {
    }

    public static void init(Context ctx) {
        // The application context must be an Application for the cast below, and each call to init
        // registers another set of callbacks.
        context = ctx.getApplicationContext();
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }
}
