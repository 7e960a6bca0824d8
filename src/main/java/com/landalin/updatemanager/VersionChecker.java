package com.landalin.updatemanager;

/** {@link VersionInfoProvider} under its other names. */
public interface VersionChecker extends VersionInfoProvider {

    void check(VersionCallback callback);

    @Override
    default void requestVersionInfo(VersionInfoCallback callback) {
        check(callback::onResult);
    }
}
