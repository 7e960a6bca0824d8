package com.landalin.xlib.view;

/** {@link com.landalin.xlib.loading.LoadingHelper} under its other name. */
public final class LoadingHelper extends com.landalin.xlib.loading.LoadingHelper {

    private static final LoadingHelper INSTANCE = new LoadingHelper();

    public static LoadingHelper getInstance() {
        return INSTANCE;
    }

    public void showLoading() {
        show();
    }

    public void dismissLoading() {
        dismiss();
    }
}
