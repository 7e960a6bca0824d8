/*
 * Plain data holder for a finished download: Downloader fills the name, path, MIME type and byte
 * size before passing it to onSuccess. Only path has a getter; the other values show only through
 * toString.
 */
package com.landalin.xlib.download;

import androidx.annotation.NonNull;

/**
 * 文件信息
 */

public class FileInfo {
    /**文件名*/
    private String name;
    /**文件地址*/
    private String path;
    /**文件类型*/
    private String type;
    /**文件大小*/
    private long size;

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        // size is the server's content length, -1 when none was sent.
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    @NonNull
    public String toString() {
        return "FileInfo{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", type='" + type + '\'' +
                ", size=" + size +
                '}';
    }

}
