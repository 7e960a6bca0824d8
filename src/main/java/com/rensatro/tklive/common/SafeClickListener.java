package com.rensatro.tklive.common;

import android.view.View;

import com.rensatro.tklive.util.AppUtils;

/** A click listener that drops repeated clicks on the same view within a second. */
public abstract class SafeClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        if (!AppUtils.isRepeatClick(v)) {
            onSafeClick(v);
        }
    }

    protected abstract void onSafeClick(View v);
}
