package com.landalin.xlib.net;

/** {@link com.landalin.xlib.http.HttpManager} under its other name. */
public abstract class HttpManager extends com.landalin.xlib.http.HttpManager {
}
