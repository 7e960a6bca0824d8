package com.rensatro.tklive.widget.motion;

import android.content.Context;

/**
 * The motion panel under the name LivePusherActivity uses.
 */
public class MotionPopupWindow extends com.rensatro.tklive.beauty.motion.MotionPopupWindow {
    public MotionPopupWindow(Context context) {
        super(context);
    }
}
