package com.rensatro.tklive.fragment;

import com.google.gson.reflect.TypeToken;

import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LiveRoom;

public final class LiveInitResultTypeToken extends TypeToken<ListModel<LiveRoom>> {
    /**
     * Captures ListModel<LiveRoom> for reading the LiveInit result in SetLiveInitListAction.
     */
    LiveInitResultTypeToken() {}
}
