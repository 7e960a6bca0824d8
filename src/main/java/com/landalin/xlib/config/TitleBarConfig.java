package com.landalin.xlib.config;

/** {@link ActivityConfig} under its other name. */
public class TitleBarConfig extends com.landalin.xlib.toolbar.ToolbarConfig {
}
