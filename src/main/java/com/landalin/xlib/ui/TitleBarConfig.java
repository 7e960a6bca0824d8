package com.landalin.xlib.ui;

/** {@link com.landalin.xlib.config.ActivityConfig} under its other name. */
public class TitleBarConfig extends com.landalin.xlib.config.TitleBarConfig {
}
