/*
 * Captures the generic ListModel<LiveRoom> type for Gson, used to read room-list event results.
 */
package com.rensatro.tklive.fragment;

import com.google.gson.reflect.TypeToken;

import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LiveRoom;

public final class RoomListResponseTypeToken extends TypeToken<ListModel<LiveRoom>> {
    RoomListResponseTypeToken() {}
}
