// Stand-in for the LiteAV SDK (com.tencent.liteav.audio): the shared audio effect manager. There
// is no audio device here: a started track "plays" for TRACK_MS (plus loopCount repeats) on a
// main-thread clock that pause and resume stop and restart, telling its observer onStart and then
// onComplete; volumes are remembered.
package com.tencent.liteav.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one shared instance, created lazily, that maps each id to a Track timer and an optional
 * observer; starting an id first stops its old track. Unlike the SDK, the file at path is never
 * read, and onPlayProgress is never called.
 */
public class TXAudioEffectManagerImpl implements TXAudioEffectManager {
    /**
     * Here every play lasts three minutes, whatever the file's real length.
     */
    static final long TRACK_MS = 180_000;
    private static TXAudioEffectManagerImpl autoCacheHolder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, TXMusicPlayObserver> observers = new HashMap<>();
    private final Map<Integer, Track> tracks = new HashMap<>();
    private final Map<String, Integer> volumes = new HashMap<>();

    public static synchronized TXAudioEffectManagerImpl getAutoCacheHolder() {
        if (autoCacheHolder == null) {
            autoCacheHolder = new TXAudioEffectManagerImpl();
        }
        return autoCacheHolder;
    }

    private class Track implements Runnable {
        final int id;
        long remaining, startedAt;
        boolean running;

        Track(AudioMusicParam param) {
            id = param.id;
            remaining = TRACK_MS * (Math.max(param.loopCount, 0) + 1);
        }

        void start() {
            if (running) {
                return;
            }
            running = true;
            startedAt = SystemClock.uptimeMillis();
            main.postDelayed(this, remaining);
        }

        void pause() {
            if (!running) {
                return;
            }
            running = false;
            main.removeCallbacks(this);
            remaining -= SystemClock.uptimeMillis() - startedAt;
        }

        @Override
        public void run() {
            tracks.remove(id);
            TXMusicPlayObserver observer = observers.get(id);
            if (observer != null) {
                observer.onComplete(id, 0);
            }
        }
    }

    @Override
    public boolean startPlayMusic(AudioMusicParam param) {
        stopPlayMusic(param.id);
        Track track = new Track(param);
        tracks.put(param.id, track);
        main.post(() -> {
            TXMusicPlayObserver observer = observers.get(param.id);
            if (observer != null) {
                observer.onStart(param.id, 0);
            }
        });
        track.start();
        return true;
    }

    @Override
    public void stopPlayMusic(int id) {
        Track track = tracks.remove(id);
        if (track != null) {
            main.removeCallbacks(track);
        }
    }

    @Override
    public void pausePlayMusic(int id) {
        Track track = tracks.get(id);
        if (track != null) {
            track.pause();
        }
    }

    @Override
    public void resumePlayMusic(int id) {
        Track track = tracks.get(id);
        if (track != null) {
            track.start();
        }
    }

    @Override
    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        observers.put(id, observer);
    }

    @Override
    public void setMusicPlayoutVolume(int id, int volume) {
        volumes.put("playout" + id, volume);
    }

    @Override
    public void setMusicPublishVolume(int id, int volume) {
        volumes.put("publish" + id, volume);
    }

    @Override
    public void setVoiceCaptureVolume(int volume) {
        volumes.put("voice", volume);
    }

    @Override
    public void setAllMusicVolume(int volume) {
        volumes.put("allMusic", volume);
    }
}
