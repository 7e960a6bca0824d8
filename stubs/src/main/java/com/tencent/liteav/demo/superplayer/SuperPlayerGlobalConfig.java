// Stand-in for the superplayer view (com.tencent.liteav.demo.superplayer): app-wide player settings,
// kept as given.
package com.tencent.liteav.demo.superplayer;

/**
 * The player view here reads none of these fields, unlike the real superplayer view, which takes
 * its settings from them.
 */
public class SuperPlayerGlobalConfig {
    private static final SuperPlayerGlobalConfig INSTANCE = new SuperPlayerGlobalConfig();
    public boolean enableFloatWindow = true;
    public int maxCacheItem = 5;
    public boolean enableHWAcceleration = true;
    public int renderMode = 1;
    public boolean isUseDanmu = true;
    public boolean isShowSnapshotButton = true;
    public boolean isShowMoreMirrorSwitch = true;
    public boolean isShowMoreHWASwitch = true;

    public static SuperPlayerGlobalConfig getInstance() {
        return INSTANCE;
    }
}
