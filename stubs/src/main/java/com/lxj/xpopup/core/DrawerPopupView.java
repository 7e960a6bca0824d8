// Stand-in for XPopup (com.lxj.xpopup): a popup that fills the screen's height at its start edge,
// like a drawer.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public abstract class DrawerPopupView extends BasePopupView {
    public DrawerPopupView(Context context) {
        super(context);
    }

    @Override
    protected FrameLayout.LayoutParams getPopupLayoutParams() {
        return new FrameLayout.LayoutParams(-2, -1, Gravity.START);
    }
}
