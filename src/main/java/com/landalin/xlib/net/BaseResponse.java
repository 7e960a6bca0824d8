package com.landalin.xlib.net;

/**
 * The fields every JSON reply carries. A reply succeeded when its code is {@link #SUCCESS}.
 */
public class BaseResponse {

    public static final int SUCCESS = 200;

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
