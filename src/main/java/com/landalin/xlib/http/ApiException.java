package com.landalin.xlib.http;

/** A failed request: the HTTP status or the server's error code, with its message. */
public class ApiException extends RuntimeException {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
