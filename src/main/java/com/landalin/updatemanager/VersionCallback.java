package com.landalin.updatemanager;

/** {@link VersionInfoCallback} under its other name. */
public interface VersionCallback extends VersionInfoCallback {
}
