package com.landalin.xlib.http.processor;

import com.landalin.xlib.http.request.RequestConfig;

import java.lang.reflect.Type;

/** {@link RequestConfig} under its other name. */
public class HttpEventProcessor extends RequestConfig<Object> {

    public HttpEventProcessor(String path, Type modelType) {
        super(path, modelType);
    }
}
