package com.landalin.xlib.ui;

import com.landalin.xlib.config.TitleBarConfig;

/**
 * {@link com.landalin.xlib.config.ActivityConfig} under its other name; the last of the chain, so
 * one instance is a config of every name.
 */
public class PageConfig extends TitleBarConfig {
}
