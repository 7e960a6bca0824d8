/*
 * Typed read and write helpers over one private SharedPreferences file named "info", which is
 * opened lazily through the application context on first use. The static getPref, putPref and
 * putPrefs all go through the private INSTANCE, which is also exposed as userStore for the
 * instance methods removePref and saveLoginInfo. saveLoginInfo writes the login fields in one
 * batch, updates the request signer's token, and clears two stored merchant selections when a
 * different user logs in.
 */
package com.rensatro.tklive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rensatro.tklive.TKApplication;
import com.rensatro.tklive.http.ApiRequestSigner;
import com.rensatro.tklive.model.LoginInfo;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * SharedPreferences存储
 */

public final class PrefStore {

    /**
     * The callback supplies the private preferences file "info" through the application context.
     */
    private static final Lazy<SharedPreferences> preferencesLazy = LazyKt.lazy(new Function0<SharedPreferences>() {
        @Override
        public SharedPreferences invoke() {
            // Runs once, on the first getPreferences call. LazyKt.lazy defaults to synchronized
            // initialization, so concurrent first calls still share one instance.
            return TKApplication.Companion.getContext().getSharedPreferences("info", Context.MODE_PRIVATE);
        }
    });

    private PrefStore() {
    }

    private SharedPreferences getPreferences() {
        return preferencesLazy.getValue();
    }


    /**
     * 获取SharedPreferences数据
     */
    public static <T> T getPref(String key, T defaultValue) {
        // The runtime type of defaultValue picks the getter, so the default must be a non-null
        // Long, String, Integer, Boolean or Float; null or any other type throws
        // IllegalArgumentException. Example: getPref("user_id", "") reads a String. If the key
        // holds a different type, SharedPreferences throws ClassCastException.
        SharedPreferences preferences = INSTANCE.getPreferences();
        if (defaultValue instanceof Long) {
            return (T) Long.valueOf(preferences.getLong(key, (Long) defaultValue));
        } else if (defaultValue instanceof String) {
            return (T) preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(preferences.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(preferences.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(preferences.getFloat(key, (Float) defaultValue));
        } else {
            throw new IllegalArgumentException("Type Error, cannot be got!");
        }
    }

    /**
     * 保存在手机里面的文件
     */
    public static Unit putPref(String key, Object value) {
        Unit res;
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getPref right after sees the new value.
        SharedPreferences.Editor editor = INSTANCE.getPreferences().edit();
        final SharedPreferences.Editor put;
        // A null value writes nothing and returns null instead of Unit. Any existing entry for the
        // key is kept, not removed.
        if (value == null) {
            put = null;
        } else if (value instanceof Long) {
            put = editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            put = editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            put = editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            put = editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            put = editor.putFloat(key, (Float) value);
        } else {
            throw new IllegalArgumentException("Type Error, cannot be saved!");
        }
        if (put != null) {
            put.apply();
            res = Unit.INSTANCE;
        } else {
            res = null;
        }
        return res;
    }

    public static void putPrefs(Pair<String, ?>... pairs) {
        // All values share one editor and are applied once at the end. If an unsupported type
        // throws partway through, apply is never reached and none of the batch is stored.
        SharedPreferences.Editor editor = INSTANCE.getPreferences().edit();
        for (Pair<String, ?> pair : pairs) {
            String key = pair.getFirst();
            Object value = pair.getSecond();
            if (value == null) {
                continue;
            }
            if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                throw new IllegalArgumentException("Type Error, cannot be saved!");
            }
        }
        editor.apply();
    }

    /**
     * Removing a missing key is harmless; apply still runs.
     */
    public void removePref(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * 保存登录信息
     */
    public void saveLoginInfo(LoginInfo loginInfo) {
        // Read before putPrefs, which overwrites user_id, so the old and new ids can be compared
        // afterwards.
        String oldUserId = getPref("user_id", "");
        // putPrefs skips null values, so any login field that comes back null keeps its previously
        // stored value.
        putPrefs(
                new Pair<>("user_id", loginInfo.getUser_id()),
                new Pair<>("phone", loginInfo.getPhone()),
                new Pair<>("name", loginInfo.getName()),
                new Pair<>("avatar", loginInfo.getAvatar()),
                new Pair<>("token", loginInfo.getAccess_token()),
                new Pair<>("is_certificated", loginInfo.is_auth()),
                new Pair<>("mqtt_server_uri", loginInfo.getTcp_url()),
                new Pair<>("platform_id", loginInfo.getPlatform_id()),
                new Pair<>("platform_name", loginInfo.getTitle()),
                new Pair<>("platform_api", loginInfo.getApi()),
                new Pair<>("platform_count", loginInfo.getTotal()),
                new Pair<>("merchant_id", loginInfo.getWid()),
                new Pair<>("merchant_name", loginInfo.getMerchant_name()),
                new Pair<>("live_room_count", loginInfo.getNum())
        );
        // The signer caches the token it sends; a new login replaces it.
        ApiRequestSigner.accessToken = loginInfo.getAccess_token();
        //根据登陆的用户ID是否更改来处理本地数据
        String curUserId = loginInfo.getUser_id();
        // Merchant selections are cleared only when a previous user existed and the id changed.
        // Example: old "7" and new "9" clears them; an old "" (first login) or the same id keeps
        // them.
        if (!TextUtils.isEmpty(oldUserId) && !oldUserId.equals(curUserId)) {
            removePref("community_curr_merchant");
            removePref("vm_curr_merchant");
        }
    }

    /**
     * userStore is this same object, exposed so callers can reach the instance methods.
     */
    private static final PrefStore INSTANCE = new PrefStore();

    public static final PrefStore userStore = INSTANCE;
}
