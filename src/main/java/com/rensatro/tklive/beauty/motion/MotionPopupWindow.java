/*
 * A PopupWindow that only holds a MotionListener. The field is protected so code extending the
 * window can pass the chosen MotionTemplateItem to onMotionTemplateChanged; nothing here builds
 * content.
 */
package com.rensatro.tklive.beauty.motion;

import android.content.Context;
import android.widget.PopupWindow;

import com.rensatro.tklive.beauty.MotionTemplateItem;

/**
 * The motion sticker panel; the chosen template goes to its listener.
 */
public class MotionPopupWindow extends PopupWindow {

    public interface MotionListener {
        void onMotionTemplateChanged(MotionTemplateItem item);
    }

    protected MotionListener listener;

    public MotionPopupWindow(Context context) {
        super(context);
    }

    public void setOnMotionSelectedListener(MotionListener listener) {
        this.listener = listener;
    }
}
