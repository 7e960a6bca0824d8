// Stand-in for the LiteAV SDK (com.tencent.liteav.beauty): the pusher's beauty effects. There is no
// renderer here: it remembers the motion template and each level by name.
package com.tencent.liteav.beauty;

import java.util.HashMap;
import java.util.Map;

public class TXBeautyManager {
    private final Map<String, Integer> levels = new HashMap<>();
    private String motionTmpl;

    public void setMotionTmpl(String path) {
        motionTmpl = path;
    }

    public void setFaceSlimLevel(int level) {
        levels.put("faceSlim", level);
    }

    public void setFaceVLevel(int level) {
        levels.put("faceV", level);
    }

    public void setFaceShortLevel(int level) {
        levels.put("faceShort", level);
    }

    public void setFaceBeautyLevel(int level) {
        levels.put("faceBeauty", level);
    }

    public void setEyeDistanceLevel(int level) {
        levels.put("eyeDistance", level);
    }

    public void setNosePositionLevel(int level) {
        levels.put("nosePosition", level);
    }

    public void setEyeScaleLevel(int level) {
        levels.put("eyeScale", level);
    }

    public void setEyeLightenLevel(int level) {
        levels.put("eyeLighten", level);
    }

    public void setNoseSlimLevel(int level) {
        levels.put("noseSlim", level);
    }

    public void setNoseWingLevel(int level) {
        levels.put("noseWing", level);
    }

    public void setMouthShapeLevel(int level) {
        levels.put("mouthShape", level);
    }

    public void setLipsThicknessLevel(int level) {
        levels.put("lipsThickness", level);
    }

    public void setChinLevel(int level) {
        levels.put("chin", level);
    }

    public void setForeheadLevel(int level) {
        levels.put("forehead", level);
    }

    public void setWrinkleRemoveLevel(int level) {
        levels.put("wrinkleRemove", level);
    }

    public void setPounchRemoveLevel(int level) {
        levels.put("pounchRemove", level);
    }

    public void setSmileLinesRemoveLevel(int level) {
        levels.put("smileLinesRemove", level);
    }

    public void setToothWhitenLevel(int level) {
        levels.put("toothWhiten", level);
    }
}
