package com.landalin.xlib.toolbar;

import com.landalin.xlib.config.ActivityConfig;

/** {@link ActivityConfig} under its other name. */
public class ToolbarConfig extends ActivityConfig {
}
