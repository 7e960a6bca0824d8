/*
 * String tags for event-bus posts and subscriptions, plus one int code. Several names are aliases
 * assigned from another constant, so each alias holds the same string as that constant, and a post
 * under one name reaches subscribers of the other.
 */
package com.rensatro.tklive;

/**
 * Event-bus tags. Where an event is posted under one name and subscribed under another, both names
 * hold the same tag.
 */
public final class AppConstants {
    private AppConstants() {
    }

    /**
     * These three are plain tags whose values match their names. The value, not the field name, is
     * what makes a post and a subscription meet.
     */
    public static final String GetLiveCan = "GetLiveCan";
    public static final String GetLiveRoomList = "GetLiveRoomList";
    public static final String LiveInit = "LiveInit";
    public static final int LIVE_MEMBER_LIST = 1001;

    public static final String EVENT_MATERIAL_SCOPE_CHANGED = "EVENT_MATERIAL_SCOPE_CHANGED";
    /**
     * DELIVERY_MERCHANT_CHANGED is not a tag of its own; it takes the material-scope value, so
     * changing EVENT_MATERIAL_SCOPE_CHANGED changes both names together.
     */
    public static final String DELIVERY_MERCHANT_CHANGED = EVENT_MATERIAL_SCOPE_CHANGED;
    public static final String EVENT_COMMODITY_CHANGED = "EVENT_COMMODITY_CHANGED";
    public static final String EVENT_COMMODITY_REMOVED = "EVENT_COMMODITY_REMOVED";
    public static final String EVENT_PUBLISH_TRIGGER = "EVENT_PUBLISH_TRIGGER";
    public static final String EVENT_COMMODITIES_SELECTED = "EVENT_COMMODITIES_SELECTED";

    public static final String EVENT_START_LIVE = "EVENT_START_LIVE";
    /**
     * Each alias in this group takes the value of the constant above it, e.g.
     * EVENT_START_LIVE_CLICK equals "EVENT_START_LIVE". These are compile-time constants, so Java
     * callers compiled separately keep the old string until they are rebuilt.
     */
    public static final String EVENT_START_LIVE_CLICK = EVENT_START_LIVE;
    public static final String EVENT_BOTTOM_ACTION = "EVENT_BOTTOM_ACTION";
    public static final String EVENT_BOTTOM_BUTTON_CLICK = EVENT_BOTTOM_ACTION;
    public static final String EVENT_CAPTURE_MODE = "EVENT_CAPTURE_MODE";
    public static final String EVENT_LIVE_TYPE_CHANGED = EVENT_CAPTURE_MODE;
    public static final String EVENT_RESTART_LIVE = "EVENT_RESTART_LIVE";
    public static final String EVENT_TRANS_ACTION = EVENT_RESTART_LIVE;
    public static final String EVENT_EAR_MONITORING = "EVENT_EAR_MONITORING";
    public static final String EVENT_EAR_MONITOR = EVENT_EAR_MONITORING;
    public static final String EVENT_SHARE = "EVENT_SHARE";
    public static final String EVENT_VISITOR_SPEAK = "EVENT_VISITOR_SPEAK";
    public static final String EVENT_LIVE_SETTING = "EVENT_LIVE_SETTING";
    public static final String EVENT_TRANS_LIST = "EVENT_TRANS_LIST";
    public static final String EVENT_FOCUS_CHANGED = "EVENT_FOCUS_CHANGED";
    public static final String EVENT_SHOW_RULER = "EVENT_SHOW_RULER";

    public static final String EXPLAIN_EVENT = "EXPLAIN_EVENT";
    public static final String EXPLAIN_EVENT_POSTER = EXPLAIN_EVENT;
    public static final String LIVE_EVENT_CHANNEL = "LIVE_EVENT_CHANNEL";

    // live/live-auxiliaryFunc (type + content), live/live-AuxiliaryDefine (ad list),
    // live/live-auxProPosition (commodity column), live/live-auxLivePosition (anchor card)
    public static final String EVENT_LIVE_AUXILIARY_FUNC = "EVENT_LIVE_AUXILIARY_FUNC";
    /**
     * Four names share the auxiliary-func tag, so a handler subscribed under any one of them
     * receives send-content, ad-content, ad-message and save-plugin posts alike and must tell them
     * apart by what the event carries.
     */
    public static final String SEND_LIVE_CONTENT = EVENT_LIVE_AUXILIARY_FUNC;
    public static final String LIVE_AD_CONTENT = EVENT_LIVE_AUXILIARY_FUNC;
    public static final String EVENT_SEND_AD_MESSAGE = EVENT_LIVE_AUXILIARY_FUNC;
    public static final String SAVE_PLUGIN = EVENT_LIVE_AUXILIARY_FUNC;
    public static final String EVENT_LIVE_AUXILIARY_DEFINE = "EVENT_LIVE_AUXILIARY_DEFINE";
    public static final String EVENT_UPDATE_AD_LIST = EVENT_LIVE_AUXILIARY_DEFINE;
    public static final String EVENT_LIVE_AUX_PRO_POSITION = "EVENT_LIVE_AUX_PRO_POSITION";
    public static final String REPORT_POSITION = EVENT_LIVE_AUX_PRO_POSITION;
    public static final String EVENT_LIVE_AUX_LIVE_POSITION = "EVENT_LIVE_AUX_LIVE_POSITION";
    public static final String LIVE_AD_POSITION = EVENT_LIVE_AUX_LIVE_POSITION;
    /**
     * These two have no aliases and stay separate from the define and position tags above.
     */
    public static final String EVENT_DISMISS_AD_DIALOG = "EVENT_DISMISS_AD_DIALOG";
    public static final String EVENT_AD_VISIBILITY_CHANGED = "EVENT_AD_VISIBILITY_CHANGED";
}
