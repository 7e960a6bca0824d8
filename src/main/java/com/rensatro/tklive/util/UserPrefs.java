package com.rensatro.tklive.util;

import java.util.HashMap;
import java.util.Map;

/** The logged-in user's id and data (e.g. "PlatformID") for this run of the app. */
public final class UserPrefs {

    private static String userId = "";
    private static final Map<String, String> userData = new HashMap<>();

    private UserPrefs() {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void putUserData(String key, String value) {
        userData.put(key, value);
    }
}
