package com.landalin.xlib.http;

/** {@link HttpManager} under its other name. */
public abstract class HttpClient extends HttpManager {
}
