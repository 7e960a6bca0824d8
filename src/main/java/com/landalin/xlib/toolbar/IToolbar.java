package com.landalin.xlib.toolbar;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/** The title bar of an activity: the bar, its title and its right button. */
public interface IToolbar {

    Toolbar getToolbar();

    TextView getTitleTextView();

    default TextView getTitleView() {
        return getTitleTextView();
    }

    View getTitleRightBtn();
}
