// Stand-in for the LiteAV SDK (com.tencent.rtmp): the stream player. There is no decoder here: it
// keeps its state and reports 2001 connected and 2004 play begun to its listener, on the main
// thread, when playing starts.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView view;
    private boolean playing, mute, hardwareDecode;
    private int renderMode;

    public TXLivePlayer(Context context) {
    }

    public boolean enableHardwareDecode(boolean enable) {
        hardwareDecode = enable;
        return true;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    private void report(int event, String message) {
        main.post(() -> {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("EVT_MSG", message);
                listener.onPlayEvent(event, bundle);
            }
        });
    }

    /** Returns 0 when playing starts, -1 for a missing URL. */
    public int startPlay(String url, int type) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        playing = true;
        report(2001, "Connected to server");
        report(2004, "Play started");
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        return 0;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isPlaying() {
        return playing;
    }
}
