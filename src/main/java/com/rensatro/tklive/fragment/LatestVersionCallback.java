/*
 * A single shared, stateless callback that shows a short toast only when the returned version info
 * reports no newer version, and otherwise does nothing.
 */
package com.rensatro.tklive.fragment;

import com.blankj.utilcode.util.ToastUtils;
import com.landalin.updatemanager.VersionInfoCallback;
import com.landalin.updatemanager.model.IVersionInfo;

/**
 * 检测版本回调
 */
final class LatestVersionCallback implements VersionInfoCallback {

    public static final LatestVersionCallback instance = new LatestVersionCallback();

    @Override
    public final void onResult(IVersionInfo info) {
        if(!info.hasNewVersion()) {
            ToastUtils.showShort("已是最新版");
        }
    }
}
