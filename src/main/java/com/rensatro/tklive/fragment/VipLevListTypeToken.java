/*
 * Captures the generic ListModel<VipLev> type for Gson, used when registering the LiveInit
 * request.
 */
package com.rensatro.tklive.fragment;

import com.google.gson.reflect.TypeToken;

import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.VipLev;

// vip等级列表解析
public final class VipLevListTypeToken extends TypeToken<ListModel<VipLev>> {
    VipLevListTypeToken() {}
}
