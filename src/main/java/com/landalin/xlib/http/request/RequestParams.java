package com.landalin.xlib.http.request;

/**
 * How an event-bus request is sent, posted among the event's values: {@link #DEFAULT} sends it
 * quietly, {@link #create(String)} shows the loading dialog with that text while it runs.
 */
public class RequestParams {

    public static final RequestParams DEFAULT = new RequestParams(null);
    public static final RequestParams POST = DEFAULT;
    public static final RequestParams CONDITION_LOAD_MORE = DEFAULT;
    public static final RequestParams mode = DEFAULT;

    private final String loadingText;

    protected RequestParams(String loadingText) {
        this.loadingText = loadingText;
    }

    public static RequestParams create(String loadingText) {
        return new RequestParams(loadingText);
    }

    /** The loading dialog's text, or null for no dialog. */
    public String getLoadingText() {
        return loadingText;
    }
}
