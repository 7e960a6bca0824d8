/*
 * Captures the generic ListModel<LiveRoom> type for Gson, used when registering the room-list
 * request.
 */
package com.rensatro.tklive.fragment;

import com.google.gson.reflect.TypeToken;

import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LiveRoom;

// 直播间列表解析
public final class LiveRoomListTypeToken extends TypeToken<ListModel<LiveRoom>> {
    LiveRoomListTypeToken() {}
}
