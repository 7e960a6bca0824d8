package com.landalin.updatemanager;

import com.landalin.updatemanager.model.IVersionInfo;

/** Gets the result of a version check. */
public interface VersionInfoCallback {

    void onResult(IVersionInfo info);
}
