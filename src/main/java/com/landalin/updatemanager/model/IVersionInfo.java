package com.landalin.updatemanager.model;

/** What a version check found: whether a newer version exists, and what the dialog offers. */
public interface IVersionInfo {

    boolean hasNewVersion();

    String getVersionName();

    /** The notes of the new version. */
    String getUpdateNotes();

    /** Where the new version is had; opened when the user picks "update". */
    String getDownloadUrl();
}
