package com.landalin.xlib.download;

/** Told how far a transfer has come. */
public interface ProgressListener {

    void onProgress(long currentBytes, long totalBytes, boolean done);
}
