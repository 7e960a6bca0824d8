package com.landalin.xlib.ui;

/**
 * {@link com.landalin.xlib.config.ActivityConfig} under its other name; the last of the chain, so
 * one instance is a config of every name.
 */
public class PageConfig extends TitleBarConfig {
}
