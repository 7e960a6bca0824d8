/*
 * Turns a delayed message from the settings screen's visitor-speak switch into a POST request
 * event, using the room ids held in LiveDataHolder.
 */
package com.rensatro.tklive.activity;

import android.os.Handler;
import android.os.Message;

import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.common.LiveDataHolder;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventPoster;
import com.landalin.xlib.http.request.RequestParams;

import java.util.HashMap;
import java.util.Map;

// Sends the visitor-speak switch state; message.what is the new value.
final class LiveSettingEventCallback implements Handler.Callback {
   public static final LiveSettingEventCallback INSTANCE = new LiveSettingEventCallback();

   @Override
   public final boolean handleMessage(Message msg) {
      Map<String, String> params = new HashMap<>();
      params.put("live_id", LiveDataHolder.liveId);
      params.put("wid", LiveDataHolder.wid);
      params.put("unid", LiveDataHolder.unid);
      // The value is sent twice: as the "1" or "0" string in the params map and as the raw int
      // passed with them.
      params.put("value", String.valueOf(msg.what));
      EventPoster poster = EventBus.poster(AppConstants.EVENT_VISITOR_SPEAK);
      poster.setValues(params, msg.what, RequestParams.POST);
      poster.post();
      // Returning true marks the message as consumed by this callback.
      return true;
   }
}
