package com.rensatro.tklive.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's visible frame; a shrink of more than a quarter of the root height is taken
 * as the soft keyboard being shown. The watch ends when the activity's window goes away.
 */
public final class KeyboardVisibilityEvent implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean isVisible, int height);
    }

    private final View root;
    private KeyboardVisibilityListener listener;
    private boolean visible;

    private KeyboardVisibilityEvent(View root) {
        this.root = root;
    }

    public static KeyboardVisibilityEvent register(Activity activity) {
        KeyboardVisibilityEvent event = new KeyboardVisibilityEvent(activity.getWindow().getDecorView());
        event.root.getViewTreeObserver().addOnGlobalLayoutListener(event);
        return event;
    }

    public KeyboardVisibilityEvent setVisibilityListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        int height = root.getRootView().getHeight() - frame.bottom;
        boolean nowVisible = height > root.getRootView().getHeight() / 4;
        if (nowVisible != visible) {
            visible = nowVisible;
            if (listener != null) {
                listener.onKeyboardVisibilityChanged(nowVisible, nowVisible ? height : 0);
            }
        }
    }
}
