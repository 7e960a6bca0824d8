/*
 * Runs a version check through a VersionInfoProvider given to an UpdateManager by its Builder.
 * check hands the provider a callback that records the result in a static flag shared by all
 * instances. When a newer version exists, that callback shows a dialog and then passes the info on
 * to the optional callback. The dialog's top image and colours come from the Builder's style
 * values.
 */
package com.landalin.updatemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.landalin.updatemanager.model.IVersionInfo;

/**
 * Checks for a newer version through the given provider; when there is one, offers it in a dialog
 * ("update" opens its download URL, "later" closes). The result also goes to the callback, if set.
 */
public final class UpdateManager {

    /**
     * Volatile so a write made on the callback's thread is seen by hasNewVersion on other threads.
     */
    private static volatile boolean newVersion;

    private final Context context;
    private final VersionInfoProvider provider;
    private final VersionInfoCallback callback;
    private final int topImageRes;
    private final int themeColor;

    private UpdateManager(Builder builder) {
        context = builder.context;
        provider = builder.provider;
        callback = builder.callback;
        topImageRes = builder.topImageRes;
        themeColor = builder.themeColor;
    }

    /** Whether the last check found a newer version. */
    public static boolean hasNewVersion() {
        return newVersion;
    }

    public void check() {
        // The provider must be set, and must call back on the main thread, since showDialog builds
        // views and shows a dialog.
        provider.requestVersionInfo(info -> {
            newVersion = info.hasNewVersion();
            // The dialog is shown before the callback runs, so the callback sees it already on
            // screen.
            if (newVersion) {
                showDialog(info);
            }
            if (callback != null) {
                callback.onResult(info);
            }
        });
    }

    public void start() {
        check();
    }

    private void showDialog(IVersionInfo info) {
        // 16 dp in pixels, e.g. 32 at density 2; the title's bottom padding is half of it.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Zero, the default when setDialogStyle is not called, means no top image.
        if (topImageRes != 0) {
            ImageView top = new ImageView(context);
            top.setAdjustViewBounds(true);
            top.setImageResource(topImageRes);
            content.addView(top);
        }
        TextView title = new TextView(context);
        title.setText("发现新版本 " + info.getVersionName());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(themeColor);
        title.setPadding(pad, pad, pad, pad / 2);
        content.addView(title);
        TextView notes = new TextView(context);
        notes.setText(info.getUpdateNotes());
        notes.setPadding(pad, 0, pad, pad);
        content.addView(notes);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton("立即更新", (d, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getDownloadUrl()));
                    // Lets the view intent start even when context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton("以后再说", null)
                .show();
        // Buttons exist only after show(), so their colour is set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(themeColor);
    }

    public static final class Builder {

        private final Context context;
        private VersionInfoProvider provider;
        private VersionInfoCallback callback;
        private int topImageRes;
        private int themeColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setVersionInfoProvider(VersionInfoProvider provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Takes a VersionChecker as the provider; its default requestVersionInfo forwards to
         * check.
         */
        public Builder setVersionChecker(VersionChecker checker) {
            return setVersionInfoProvider(checker);
        }

        public Builder setVersionInfoCallback(VersionInfoCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The dialog's top image and the colour of its title and "update" button. */
        public Builder setDialogStyle(int topImageRes, int themeColor) {
            this.topImageRes = topImageRes;
            this.themeColor = themeColor;
            return this;
        }

        public UpdateManager build() {
            return new UpdateManager(this);
        }
    }
}
