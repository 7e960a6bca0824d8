package com.landalin.xlib;

import android.content.Context;

/** Short name for {@link ContextHolder#getContext()}. */
public final class AppContext {

    private AppContext() {
    }

    public static Context get() {
        return ContextHolder.getContext();
    }
}
