// Stand-in for the LiteAV SDK (com.tencent.liteav.beauty): the pusher's beauty effects. There is no
// renderer here: it remembers the motion template and each level by name.
package com.tencent.liteav.beauty;

import java.util.HashMap;
import java.util.Map;

/**
 * Each setter only stores its level under a fixed key in a map that nothing here reads back, so no
 * level alters any picture, unlike the SDK, which applies these effects to the pushed video.
 */
public class TXBeautyManager {
    private final Map<String, Float> levels = new HashMap<>();
    private String motionTmpl;

    public void setMotionTmpl(String path) {
        motionTmpl = path;
    }

    public void setFaceSlimLevel(float level) {
        levels.put("faceSlim", level);
    }

    public void setFaceVLevel(float level) {
        levels.put("faceV", level);
    }

    public void setFaceShortLevel(float level) {
        levels.put("faceShort", level);
    }

    public void setFaceBeautyLevel(float level) {
        levels.put("faceBeauty", level);
    }

    public void setEyeDistanceLevel(float level) {
        levels.put("eyeDistance", level);
    }

    public void setNosePositionLevel(float level) {
        levels.put("nosePosition", level);
    }

    public void setEyeScaleLevel(float level) {
        levels.put("eyeScale", level);
    }

    public void setEyeLightenLevel(float level) {
        levels.put("eyeLighten", level);
    }

    public void setNoseSlimLevel(float level) {
        levels.put("noseSlim", level);
    }

    public void setNoseWingLevel(float level) {
        levels.put("noseWing", level);
    }

    public void setMouthShapeLevel(float level) {
        levels.put("mouthShape", level);
    }

    public void setLipsThicknessLevel(float level) {
        levels.put("lipsThickness", level);
    }

    public void setChinLevel(float level) {
        levels.put("chin", level);
    }

    public void setForeheadLevel(float level) {
        levels.put("forehead", level);
    }

    public void setWrinkleRemoveLevel(float level) {
        levels.put("wrinkleRemove", level);
    }

    public void setPounchRemoveLevel(float level) {
        levels.put("pounchRemove", level);
    }

    public void setSmileLinesRemoveLevel(float level) {
        levels.put("smileLinesRemove", level);
    }

    public void setToothWhitenLevel(float level) {
        levels.put("toothWhiten", level);
    }
}
