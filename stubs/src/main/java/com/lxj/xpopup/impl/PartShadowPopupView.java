// Stand-in for XPopup (com.lxj.xpopup): a popup that opens just below its anchor (atView) and
// shades the screen under it.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.lxj.xpopup.core.BasePopupView;

public abstract class PartShadowPopupView extends BasePopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }

    @Override
    protected FrameLayout.LayoutParams getPopupLayoutParams() {
        return new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    }

    @Override
    protected int getShadowTop() {
        if (atView == null) {
            return 0;
        }
        int[] location = new int[2];
        atView.getLocationOnScreen(location);
        return location[1] + atView.getHeight();
    }
}
