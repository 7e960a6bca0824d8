package com.landalin.xlib.view;

/** {@link com.landalin.xlib.config.ActivityConfig} under its other name. */
public class ToolbarConfig extends com.landalin.xlib.toolbar.ToolbarConfig {
}
