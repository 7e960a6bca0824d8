package com.landalin.xlib.config;

import android.graphics.Color;

/**
 * The title bar of an {@link com.landalin.xlib.base.activity.AbsBaseActivity}, set in its
 * configure hooks. Flags with several names count when any of them is set.
 */
public class ActivityConfig {

    /** Shows the title bar (any of the three; a title or a back button shows it too). */
    public boolean showTitleBar, showToolbar, titleBarEnabled;
    /** Shows the back button (any of the three). */
    public boolean showBack, showBackButton, backEnabled;
    public String title;
    public int titleColor = Color.BLACK;
    public int backgroundColor = Color.WHITE;
    /** Height in pixels of the line under the title bar. */
    public int lineHeight;
    public boolean showRightButton;
    public String rightButtonText;
    public int rightButtonTextColor = Color.BLACK;
    /** White title bar with dark title and icons. */
    public boolean isNeedEnableWhiteTheme;
    /** The status bar takes the title bar's background colour. */
    public boolean isNeedSetStatusBarColor;
}
