/*
 * Adds a TextView to the activity's content frame and removes it after durationMs. A new show
 * first detaches the previous view if it is still attached, so only one notice is on screen at a
 * time.
 */
package com.rensatro.tklive.common;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rensatro.tklive.DimenUtils;

/** A short notice laid over the activity's content at the given gravity for the given time. */
public class Alert {

    private TextView view;

    public void show(Activity activity, int gravity, String text, long durationMs) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor("#CCF5222D"));
        int padding = DimenUtils.dp(10);
        view.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        content.addView(view, lp);
        // The view is captured separately so the delayed removal targets this view even after a
        // later show reassigns the field.
        final TextView shown = view;
        shown.postDelayed(() -> content.removeView(shown), durationMs);
    }
}
