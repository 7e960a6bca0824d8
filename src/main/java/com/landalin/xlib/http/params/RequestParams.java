package com.landalin.xlib.http.params;

/** {@link com.landalin.xlib.http.request.RequestParams} under its other name. */
public abstract class RequestParams extends com.landalin.xlib.http.request.RequestParams {

    private RequestParams() {
        super(null);
    }
}
