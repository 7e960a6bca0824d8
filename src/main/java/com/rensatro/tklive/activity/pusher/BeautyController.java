/*
 * Applies beauty settings from the beauty and motion popup listeners to the pusher that
 * LiveComponents supplies. The pusher is looked up anew on each call, so nothing happens while it
 * is null. Smoothing, whitening and ruddiness share one setBeautyFilter call, so their last levels
 * and the style are kept in fields and resent together whenever one of them changes. The face and
 * feature levels go one at a time to the TXBeautyManager. The chosen motion template path is
 * remembered so pauseMotion and resumeMotion can clear it and put it back, gated by
 * LiveDataHolder's background and disconnection flags.
 */
package com.rensatro.tklive.activity.pusher;

import android.text.TextUtils;

import com.rensatro.tklive.beauty.BeautyItem;
import com.rensatro.tklive.beauty.MotionTemplateItem;
import com.rensatro.tklive.beauty.motion.MotionPopupWindow;
import com.rensatro.tklive.beauty.panel.BeautyItemList;
import com.rensatro.tklive.beauty.panel.BeautyPopupWindow;
import com.rensatro.tklive.common.LiveDataHolder;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.TXLivePusher;

public final class BeautyController implements BeautyPopupWindow.BeautyListener, MotionPopupWindow.MotionListener {

    /**
     * Source of the pusher; it may return null, and every method here that uses it checks for that
     * first.
     */
    private final LiveComponents liveComponents;
    /**
     * Last template path from onMotionTemplateChanged; while it is null or empty, pauseMotion and
     * resumeMotion do nothing.
     */
    private String motionTemplate;
    /**
     * Style argument of setBeautyFilter; it starts at 0 and the smoothing case sets it to 0 again.
     */
    private int beautyStyle;
    /**
     * The three filter levels start at 3, 3 and 2; changing whitening to 5 then sends (style, 3,
     * 5, 2).
     */
    private int smoothLevel = 3;
    private int whitenLevel = 3;
    private int ruddyLevel = 2;

    public BeautyController(LiveComponents liveComponents) {
        this.liveComponents = liveComponents;
    }

    /**
     * Maps the item's key to one setter and passes the level on without range checks; a null key
     * or a key that no case matches changes nothing.
     */
    private void applyBeautyItem(BeautyItem beautyItem) {
        TXLivePusher livePusher = liveComponents.getPusher();
        if (livePusher != null) {
            TXBeautyManager beautyManager = livePusher.getBeautyManager();
            String key = beautyItem.getKey();
            if (key != null) {
                switch (key) {
                    case "beautySmooth": {
                        beautyStyle = 0;
                        smoothLevel = beautyItem.getLevel();
                        // The filter takes all three levels at once, so the stored values of the
                        // other two are resent alongside the new one.
                        livePusher.setBeautyFilter(beautyStyle, smoothLevel, whitenLevel, ruddyLevel);
                        break;
                    }
                    case "beautyWhitening": {
                        whitenLevel = beautyItem.getLevel();
                        livePusher.setBeautyFilter(beautyStyle, smoothLevel, whitenLevel, ruddyLevel);
                        break;
                    }
                    case "beautyRuddy": {
                        ruddyLevel = beautyItem.getLevel();
                        livePusher.setBeautyFilter(beautyStyle, smoothLevel, whitenLevel, ruddyLevel);
                        break;
                    }
                    case "beautyThinFace": {
                        // From this case on, each key maps to its own TXBeautyManager setter, so
                        // no state is kept for these levels.
                        beautyManager.setFaceSlimLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyVFace": {
                        beautyManager.setFaceVLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyShortFace": {
                        beautyManager.setFaceShortLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyFaceBeauty": {
                        beautyManager.setFaceBeautyLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyEyeDistance": {
                        beautyManager.setEyeDistanceLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyNosePosition": {
                        beautyManager.setNosePositionLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyBigEye": {
                        beautyManager.setEyeScaleLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyLightenEye": {
                        beautyManager.setEyeLightenLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyLittleNose": {
                        beautyManager.setNoseSlimLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyNoseWing": {
                        beautyManager.setNoseWingLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyMouthShape": {
                        beautyManager.setMouthShapeLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyLipsThickness": {
                        beautyManager.setLipsThicknessLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyJaw": {
                        beautyManager.setChinLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyForehead": {
                        beautyManager.setForeheadLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyRemoveWrinkle": {
                        beautyManager.setWrinkleRemoveLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyRemovePounch": {
                        beautyManager.setPounchRemoveLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyRemoveSmileLines": {
                        beautyManager.setSmileLinesRemoveLevel(beautyItem.getLevel());
                        break;
                    }
                    case "beautyWhitenTooth": {
                        beautyManager.setToothWhitenLevel(beautyItem.getLevel());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBeautyItemChanged(BeautyItem be) {
        // A single-item change from the beauty panel is applied at once.
        applyBeautyItem(be);
    }

    @Override
    public void onBeautyListChanged(BeautyItemList bl) {
        // Items are applied in list order, so a later item with the same key overwrites an earlier
        // one.
        for (BeautyItem be : bl.getItems()) {
            applyBeautyItem(be);
        }
    }

    @Override
    public void onMotionTemplateChanged(MotionTemplateItem me) {
        // Stored before the pusher check so that a template chosen while no pusher exists can
        // still be applied by a later setMotionEnabled(true).
        motionTemplate = me.getTemplatePath();
        TXLivePusher livePusher = liveComponents.getPusher();
        if (livePusher != null) {
            TXBeautyManager beautyManager = livePusher.getBeautyManager();
            if (beautyManager != null) {
                beautyManager.setMotionTmpl(me.getTemplatePath());
            }
        }
    }

    /**
     * Clears the motion effect only when a template is set, a pusher exists and the stream is not
     * marked disconnected; the stored path is kept for resumeMotion.
     */
    public void pauseMotion() {
        if (!TextUtils.isEmpty(motionTemplate)) {
            if (liveComponents.getPusher() != null && !LiveDataHolder.isDisconnected) {
                setMotionEnabled(false);
            }
        }
    }

    /**
     * Reapplies the stored template unless the app is in the background or disconnected, so
     * resuming during either state leaves the effect off.
     */
    public void resumeMotion() {
        if (!TextUtils.isEmpty(motionTemplate)) {
            if (liveComponents.getPusher() != null && !LiveDataHolder.isInBackground
                    && !LiveDataHolder.isDisconnected) {
                setMotionEnabled(true);
            }
        }
    }

    /**
     * Same loop as onBeautyListChanged, for callers outside the popup listener.
     */
    public void applyBeautyList(BeautyItemList bl) {
        for (BeautyItem be : bl.getItems()) {
            applyBeautyItem(be);
        }
    }

    /**
     * True resends the stored path and false passes null to setMotionTmpl; the stored path is left
     * unchanged either way, so disabling and then enabling restores the same template.
     */
    public void setMotionEnabled(boolean enabled) {
        if (enabled) {
            TXLivePusher livePusher = liveComponents.getPusher();
            if (livePusher != null) {
                TXBeautyManager beautyManager = livePusher.getBeautyManager();
                if (beautyManager != null) {
                    beautyManager.setMotionTmpl(motionTemplate);
                }
            }
        } else {
            TXLivePusher livePusher = liveComponents.getPusher();
            if (livePusher != null) {
                TXBeautyManager beautyManager = livePusher.getBeautyManager();
                if (beautyManager != null) {
                    beautyManager.setMotionTmpl(null);
                }
            }
        }
    }
}
