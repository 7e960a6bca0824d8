// Stand-in for the superplayer view (com.tencent.liteav.demo.superplayer): a video player view,
// here the platform VideoView, with a window/full-screen mode that it reports to its callback.
package com.tencent.liteav.demo.superplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Unlike the real view, this one draws no control bars, so the float-window and return-button
 * callbacks are never called; switchPlayMode only records the mode and tells the callback, without
 * resizing or rotating anything.
 */
public class SuperPlayerView extends FrameLayout {
    public interface OnSuperPlayerViewCallback {
        void onStartFullScreenPlay();

        void onStopFullScreenPlay();

        void onClickFloatCloseBtn();

        void onClickSmallReturnBtn();

        void onStartFloatWindowPlay();
    }

    private final VideoView videoView;
    private OnSuperPlayerViewCallback callback;
    private SuperPlayerDef.PlayerMode mode = SuperPlayerDef.PlayerMode.WINDOW;

    public SuperPlayerView(Context context) {
        this(context, null);
    }

    public SuperPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(-1, -1, Gravity.CENTER));
        videoView.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
    }

    public void setPlayerViewCallback(OnSuperPlayerViewCallback callback) {
        this.callback = callback;
    }

    public void playWithModel(SuperPlayerModel model) {
        videoView.setVideoURI(Uri.parse(model.url));
        videoView.start();
    }

    /** position in seconds */
    public void seekTo(int position) {
        videoView.seekTo(position * 1000);
    }

    public void resetPlayer() {
        videoView.stopPlayback();
    }

    public void release() {
        videoView.stopPlayback();
        callback = null;
    }

    public SuperPlayerDef.PlayerMode getPlayerMode() {
        return mode;
    }

    public void switchPlayMode(SuperPlayerDef.PlayerMode playerMode) {
        if (playerMode == mode) {
            return;
        }
        mode = playerMode;
        if (callback != null) {
            if (playerMode == SuperPlayerDef.PlayerMode.FULLSCREEN) {
                callback.onStartFullScreenPlay();
            } else {
                callback.onStopFullScreenPlay();
            }
        }
    }
}
