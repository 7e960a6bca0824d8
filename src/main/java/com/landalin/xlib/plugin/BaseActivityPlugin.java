package com.landalin.xlib.plugin;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * A part added to an activity with addPlugin: told when the activity is created and destroyed,
 * and a lifecycle owner living as long.
 */
public abstract class BaseActivityPlugin implements LifecycleOwner {

    protected AppCompatActivity mActivity;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    public void onCreate(@NonNull AppCompatActivity activity) {
        mActivity = activity;
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        onActivityCreated(activity);
    }

    public void onActivityCreated(@NonNull AppCompatActivity activity) {
        mActivity = activity;
    }

    public void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
