package com.landalin.xlib.net;

/** {@link com.landalin.xlib.http.ApiException} under its other name. */
public class ApiException extends com.landalin.xlib.http.ApiException {

    public ApiException(int code, String message) {
        super(code, message);
    }
}
