package com.landalin.xlib.download;

/** Progress of a {@link Downloader.Builder} download: the file, its type and the bytes so far. */
public class ProgressInfo {

    private String path;
    private String type;
    private long totalLength;
    private long currentLength;
    private boolean finished;

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
