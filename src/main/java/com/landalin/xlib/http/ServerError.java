package com.landalin.xlib.http;

/** The error code and message of a reply the server marked as failed. */
public class ServerError {

    private final int code;
    private final String message;

    public ServerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
