package com.landalin.xlib.http.processor;

import com.landalin.xlib.http.request.RequestParams;

/** {@link RequestParams} under its other name. */
public abstract class RequestOption extends RequestParams {

    private RequestOption() {
        super(null);
    }
}
