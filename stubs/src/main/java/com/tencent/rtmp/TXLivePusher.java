// Stand-in for the LiteAV SDK (com.tencent.rtmp): the camera pusher. There is no camera, encoder
// or network here: it keeps its state and reports to its listener, on the main thread, the events
// the real pusher sends: 1003 camera opened and 1007 first frame when the preview starts, 1001
// connected and 1002 push begun when pushing starts; while pushing, not paused, its status every
// two seconds (onNetStatus) from its config's video bitrate and its audio bitrate.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.audio.TXAudioEffectManagerImpl;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private ITXLivePushListener listener;
    private TXLivePushConfig config = new TXLivePushConfig();
    private TXCloudVideoView preview;
    private boolean pushing, paused, mirror, frontCamera = true;
    private int[] beautyFilter = new int[4];
    /** The audio encoder's bitrate in kbps (the config here sets none). */
    private static final int AUDIO_BITRATE = 64;
    private final Runnable netStatus = new Runnable() {
        @Override
        public void run() {
            if (!paused && listener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("VIDEO_BITRATE", config.maxVideoBitrate);
                bundle.putInt("AUDIO_BITRATE", AUDIO_BITRATE);
                bundle.putInt("NET_SPEED", config.maxVideoBitrate + AUDIO_BITRATE);
                listener.onNetStatus(bundle);
            }
            main.postDelayed(this, 2000);
        }
    };

    public TXLivePusher(Context context) {
    }

    public void setPushListener(ITXLivePushListener listener) {
        this.listener = listener;
    }

    private void report(int event, String message) {
        main.post(() -> {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("EVT_MSG", message);
                bundle.putLong("EVT_TIME", System.currentTimeMillis());
                listener.onPushEvent(event, bundle);
            }
        });
    }

    public void setConfig(TXLivePushConfig config) {
        this.config = config;
    }

    public TXLivePushConfig getConfig() {
        return config;
    }

    public void startCameraPreview(TXCloudVideoView view) {
        preview = view;
        report(1003, "Camera opened");
        report(1007, "First frame captured");
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        preview = null;
    }

    /** Returns 0 when pushing starts, -1 for a missing URL. */
    public int startPusher(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        pushing = true;
        paused = false;
        report(1001, "Connected to server");
        report(1002, "Push started");
        main.removeCallbacks(netStatus);
        main.postDelayed(netStatus, 2000);
        return 0;
    }

    public void stopPusher() {
        main.removeCallbacks(netStatus);
        pushing = false;
        paused = false;
    }

    public void pausePusher() {
        paused = pushing;
    }

    public void resumePusher() {
        paused = false;
    }

    /** There is no screen to capture here: reports 1004, capture started. */
    public void startScreenCapture() {
        report(1004, "Screen capture started");
    }

    public void stopScreenCapture() {
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void setMirror(boolean enable) {
        mirror = enable;
    }

    public boolean setBeautyFilter(int style, int beautyLevel, int whiteningLevel, int ruddyLevel) {
        beautyFilter = new int[]{style, beautyLevel, whiteningLevel, ruddyLevel};
        return true;
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return TXAudioEffectManagerImpl.getAutoCacheHolder();
    }
}
