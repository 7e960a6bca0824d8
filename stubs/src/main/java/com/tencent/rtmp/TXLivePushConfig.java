// Stand-in for the LiteAV SDK (com.tencent.rtmp): the pusher's settings, kept as given.
package com.tencent.rtmp;

import android.graphics.Bitmap;

/**
 * Setters only store their values in public fields, and the pusher here reads only
 * maxVideoBitrate, for its status reports, unlike the SDK, where these settings shape the captured
 * and encoded stream.
 */
public class TXLivePushConfig {
    public Bitmap pauseImg;
    public int pauseTime, pauseFps, pauseFlag, videoEncodeGop, videoFPS, homeOrientation, videoResolution;
    public int maxVideoBitrate, minVideoBitrate;
    public boolean enableAEC, autoAdjustBitrate, earMonitoring;

    public void setPauseImg(Bitmap bitmap) {
        pauseImg = bitmap;
    }

    public void setPauseImg(int time, int fps) {
        pauseTime = time;
        pauseFps = fps;
    }

    public void setPauseFlag(int flag) {
        pauseFlag = flag;
    }

    public void enableAEC(boolean enable) {
        enableAEC = enable;
    }

    public void enableAudioEarMonitoring(boolean enable) {
        earMonitoring = enable;
    }

    public void setVideoEncodeGop(int gop) {
        videoEncodeGop = gop;
    }

    public void setVideoFPS(int fps) {
        videoFPS = fps;
    }

    public void setHomeOrientation(int orientation) {
        homeOrientation = orientation;
    }

    public void setVideoResolution(int resolution) {
        videoResolution = resolution;
    }

    public void setAutoAdjustBitrate(boolean enable) {
        autoAdjustBitrate = enable;
    }

    public void setMaxVideoBitrate(int bitrate) {
        maxVideoBitrate = bitrate;
    }

    public void setMinVideoBitrate(int bitrate) {
        minVideoBitrate = bitrate;
    }
}
