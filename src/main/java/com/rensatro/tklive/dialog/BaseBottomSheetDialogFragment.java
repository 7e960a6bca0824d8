/*
 * Base for the app's bottom sheets. A subclass supplies its view through createContentView, and
 * onStart then styles the dialog window and the sheet each time the fragment starts.
 * getHeightRatio, getDefaultDimAmount and getSheetBackground let a subclass change the height, the
 * dim and the background without touching the behavior setup. The sheet opens expanded with the
 * collapsed state skipped. The draggable flag is kept in a field, so a value set before the dialog
 * exists is applied in onStart, and a value set later goes to the live behavior at once.
 */
package com.rensatro.tklive.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle3.LifecycleProvider;

/**
 * Bottom sheet whose content comes from createContentView. A height ratio above 0 fixes the
 * sheet's height at that share of the screen; otherwise it wraps its content.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Lets subclasses compose bindToLifecycle onto Rx streams, so a stream ends at the lifecycle
     * event that matches the one where it was bound.
     */
    private final LifecycleProvider<Lifecycle.Event> lifecycleProvider = AndroidLifecycle.createLifecycleProvider(this);
    private View rootView;
    private boolean draggable = true;

    protected abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container);

    protected float getHeightRatio() {
        return 0f;
    }

    protected float getDefaultDimAmount() {
        return 0.5f;
    }

    /** White with rounded top corners; null leaves the sheet transparent. */
    protected Drawable getSheetBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF);
        // A 12dp radius in pixels; at density 3.0 this is 36px.
        float r = 12 * getResources().getDisplayMetrics().density;
        // Eight values give an x and a y radius for each corner in the order top-left, top-right,
        // bottom-right, bottom-left, so only the two top corners are rounded.
        drawable.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return drawable;
    }

    /** The content view, given an id if it had none so fragments can be added into it. */
    protected View getRootView() {
        return rootView;
    }

    protected LifecycleProvider<Lifecycle.Event> getLifecycleProvider() {
        return lifecycleProvider;
    }

    /** Whether the sheet can be dragged down to close. */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
        // Before the dialog exists, only the field is stored, and onStart applies it later.
        if (getDialog() instanceof BottomSheetDialog) {
            ((BottomSheetDialog) getDialog()).getBehavior().setDraggable(draggable);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = createContentView(inflater, container);
        // A child fragment transaction needs a container id, so a content view inflated without an
        // id gets a generated one.
        if (rootView.getId() == View.NO_ID) {
            rootView.setId(View.generateViewId());
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Without a dialog there is no window or sheet to style.
        if (dialog == null) {
            return;
        }
        dialog.getWindow().setDimAmount(getDefaultDimAmount());
        // This is the container the Material library wraps around the content view; the background
        // and height are set on it rather than on rootView.
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        sheet.setBackground(getSheetBackground());
        BottomSheetBehavior<?> behavior = ((BottomSheetDialog) dialog).getBehavior();
        float ratio = getHeightRatio();
        if (ratio > 0) {
            // For example, a ratio of 0.7 on a screen 2000px tall gives 1400px. The same value
            // becomes the peek height, so there is no shorter resting height.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * ratio);
            sheet.getLayoutParams().height = height;
            behavior.setPeekHeight(height);
        }
        // With collapsed skipped, dragging down from expanded hides the sheet instead of stopping
        // at the peek height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setDraggable(draggable);
    }
}
