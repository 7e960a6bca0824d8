package com.landalin.xlib.net.request;

import java.lang.reflect.Type;

/** {@link com.landalin.xlib.http.request.RequestConfig} under its other name. */
public class RequestConfig<T> extends com.landalin.xlib.http.request.RequestConfig<T> {

    public RequestConfig(String path, Type modelType) {
        super(path, modelType);
    }
}
