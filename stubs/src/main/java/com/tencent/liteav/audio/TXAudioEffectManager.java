// Stand-in for the LiteAV SDK (com.tencent.liteav.audio): background music and volumes of the
// pushed stream.
package com.tencent.liteav.audio;

/**
 * Declares only some of the SDK interface's methods, and AudioMusicParam carries only some of its
 * fields.
 */
public interface TXAudioEffectManager {
    class AudioMusicParam {
        public int id;
        public String path;
        public int loopCount;
        public boolean publish;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    boolean startPlayMusic(AudioMusicParam param);

    void stopPlayMusic(int id);

    void pausePlayMusic(int id);

    void resumePlayMusic(int id);

    void setMusicObserver(int id, TXMusicPlayObserver observer);

    void setMusicPlayoutVolume(int id, int volume);

    void setMusicPublishVolume(int id, int volume);

    void setVoiceCaptureVolume(int volume);

    void setAllMusicVolume(int volume);
}
