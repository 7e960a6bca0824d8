/*
 * Application entry that keeps itself for static access and initialises the utility libraries and
 * the HTTP client before any activity runs.
 */
package com.rensatro.tklive

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.landalin.xlib.ContextHolder
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.http.HttpClientConfig
import com.rensatro.tklive.util.PrefStore

class TKApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Utils.init(this)
        ContextHolder.init(this)
        // The platform's api URL is stored at login (PrefStore "platform_api"); until then the
        // placeholder address that logout also sets.
        val api = PrefStore.getPref("platform_api", "")
        // A stored api gets a trailing slash appended, the same form LoginActivity passes to
        // setBaseUrl; an empty one falls back to the default base URL.
        HttpManager.getInstance().init(HttpClientConfig(), if (api.isEmpty()) DEFAULT_BASE_URL else "$api/")
    }

    companion object {
        private const val DEFAULT_BASE_URL = "https://api.example/platform/api/"
        /**
         * Set in onCreate; calling getInstance or getContext before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: TKApplication

        @JvmStatic
        fun getInstance(): TKApplication = instance

        @JvmStatic
        fun getContext(): Context = instance
    }
}
