package com.landalin.xlib.http;

/** {@link ResultCallback} under its other name. */
public abstract class RequestCallback<T> extends ResultCallback<T> {
}
