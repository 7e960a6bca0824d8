/*
 * Bridges the HTTP result callback to UpdateManager: a successful VersionInfo is passed unchanged
 * to the wrapped callback, which receives it as its IVersionInfo.
 */
package com.rensatro.tklive.fragment;

import com.rensatro.tklive.http.ToastResultCallback;
import com.rensatro.tklive.model.VersionInfo;
import com.landalin.updatemanager.VersionInfoCallback;

/**
 * @ClassName VersionCheckCallback
 * @Description 检查版本回调
 */
public final class VersionCheckCallback extends ToastResultCallback<VersionInfo> {

    final VersionInfoCallback callback;

    VersionCheckCallback(VersionInfoCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected void onSuccess(VersionInfo result) {
        callback.onResult(result);
    }
}
