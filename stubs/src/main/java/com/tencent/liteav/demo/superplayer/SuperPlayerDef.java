// Stand-in for the superplayer view (com.tencent.liteav.demo.superplayer): its constants.
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerDef {
    public enum PlayerMode {
        WINDOW,
        FULLSCREEN
    }
}
