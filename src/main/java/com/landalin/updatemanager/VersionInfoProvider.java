package com.landalin.updatemanager;

/** Asks the server for the latest version and hands the answer to the callback. */
public interface VersionInfoProvider {

    void requestVersionInfo(VersionInfoCallback callback);
}
