package com.landalin.xlib.view;

import com.landalin.xlib.loading.LoadingHelper;

/** {@link LoadingHelper} under its other name. */
public final class LoadingManager extends LoadingHelper {

    private static final LoadingManager INSTANCE = new LoadingManager();

    public static LoadingManager getInstance() {
        return INSTANCE;
    }
}
