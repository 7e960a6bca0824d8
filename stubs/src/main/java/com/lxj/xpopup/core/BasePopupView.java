// Stand-in for XPopup (com.lxj.xpopup): a popup view shown in a full-screen translucent Dialog.
// The layout from getImplLayoutId() is inflated on the first show, then onCreate(); every show
// calls onShow(), every dismissal onDismiss() and the builder's callback.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.interfaces.SimpleCallback;

public abstract class BasePopupView extends FrameLayout {
    public View atView;
    public PopupPosition position;
    public SimpleCallback callback;
    private Dialog dialog;

    public BasePopupView(Context context) {
        super(context);
        setClickable(true);
    }

    protected abstract int getImplLayoutId();

    protected int getMaxHeight() {
        return 0;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    /** How the popup sits in the screen-sized shade (the shade starts at getShadowTop()). */
    protected FrameLayout.LayoutParams getPopupLayoutParams() {
        return new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
    }

    /** Top edge of the shade, in screen pixels. */
    protected int getShadowTop() {
        return 0;
    }

    /**
     * atView and position are stored but never read here, so the popup is centred in the shade
     * rather than placed beside the anchor as XPopup does for attached popups; showing and
     * dismissing also run without animation.
     */
    public BasePopupView show() {
        if (dialog == null) {
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this);
            onCreate();
            dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setOnDismissListener(d -> {
                onDismiss();
                if (callback != null) {
                    callback.onDismiss(this);
                }
            });
        }
        FrameLayout root = new FrameLayout(getContext());
        root.setOnClickListener(v -> dismiss());
        FrameLayout shade = new FrameLayout(getContext());
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> dismiss());
        FrameLayout.LayoutParams shadeParams = new FrameLayout.LayoutParams(-1, -1);
        shadeParams.topMargin = getShadowTop();
        root.addView(shade, shadeParams);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        shade.addView(this, getPopupLayoutParams());
        dialog.setContentView(root);
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        dialog.show();
        onShow();
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = getMaxHeight();
        if (max > 0) {
            int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? max
                    : Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
