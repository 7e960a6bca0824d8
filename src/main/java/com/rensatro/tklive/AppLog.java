/*
 * Sends debug messages to Logcat under the single tag TKLive.
 */
package com.rensatro.tklive;

import android.util.Log;

public final class AppLog {
    private AppLog() {
    }

    public static void log(String message) {
        Log.d("TKLive", message);
    }
}
