/*
 * One progress dialog for the whole app, held in a static field. Calls made off the main thread
 * are reposted through a main-looper Handler, so show and dismiss can be called from any thread.
 * Each show first closes the current dialog, so a second show replaces the first rather than
 * stacking on it.
 */
package com.landalin.xlib.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalin.xlib.ContextHolder;

/**
 * A small progress dialog, one at a time for the whole app. Callable from any thread.
 */
public class LoadingHelper {

    private static final LoadingHelper INSTANCE = new LoadingHelper();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Dialog dialog;

    protected LoadingHelper() {
    }

    public static LoadingHelper getInstance() {
        return INSTANCE;
    }

    /** Shows on the activity in front. */
    public void show() {
        show(ContextHolder.getTopActivity(), null);
    }

    public void show(Context context, String text) {
        // Off the main thread the call is reposted with the same arguments and returns at once.
        // The Handler runs messages in posting order, so a later dismiss from the same thread
        // still runs after this show.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> show(context, text));
            return;
        }
        // The current dialog is closed before the null check, so show(null, text) just closes it.
        dismiss();
        if (context == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Padding is 20dp in pixels: at density 2.0 that is 40px around the box and 20px above the
        // text.
        int pad = (int) (20 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        // ARGB colour: black with alpha 0xCC, so the box is mostly opaque.
        box.setBackgroundColor(0xCC000000);
        box.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(text)) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.WHITE);
            tv.setText(text);
            tv.setPadding(0, pad / 2, 0, 0);
            box.addView(tv);
        }
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(box);
        // Back and outside touches cannot close it; only dismiss does.
        d.setCancelable(false);
        Window window = d.getWindow();
        if (window != null) {
            // A transparent window background shows only the dark box, not the default dialog
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        d.show();
        dialog = d;
    }

    public void showLoading() {
        show();
    }

    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(this::dismiss);
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog is not showing, so the next show starts
        // from nothing.
        dialog = null;
    }

    public void dismissLoading() {
        dismiss();
    }
}
