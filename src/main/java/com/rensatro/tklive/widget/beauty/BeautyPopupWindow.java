package com.rensatro.tklive.widget.beauty;

import android.content.Context;

/**
 * The beauty panel under the name LivePusherActivity uses.
 */
public class BeautyPopupWindow extends com.rensatro.tklive.beauty.panel.BeautyPopupWindow {
    public BeautyPopupWindow(Context context) {
        super(context);
    }
}
