package com.landalin.xlib.net.request;

/** {@link com.landalin.xlib.http.request.RequestParams} under its other name. */
public abstract class RequestParams extends com.landalin.xlib.http.request.RequestParams {

    private RequestParams() {
        super(null);
    }
}
