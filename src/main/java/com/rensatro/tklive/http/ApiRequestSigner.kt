/*
 * Adds a signature to request parameters and builds the common headers for API calls. The
 * signature is the lowercase MD5 of the non-empty parameters plus a fixed "key" entry, sorted by
 * key and URL-encoded. Device id, app version and screen size are read once when the signer is
 * built. The access token is cached in the shared companion field and is reloaded from preferences
 * whenever that field is empty.
 */
package com.rensatro.tklive.http

import android.os.Build
import android.text.TextUtils
import com.rensatro.tklive.util.PrefStore
import com.rensatro.tklive.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.ScreenUtils
import com.landalin.xlib.http.RequestSigner
import java.net.URLEncoder
import java.util.AbstractMap
import java.util.Locale

class ApiRequestSigner : RequestSigner {

    private val apiVersion = "1.2"
    private val deviceUuid: String
    private val appVersion: String
    private val screenWidth: Int
    private val screenHeight: Int
    private val screenDpi: Int

    /**
     * Captured once at construction, so later screen or rotation changes are not reflected in the
     * headers.
     */
    init {
        deviceUuid = DeviceUtils.getUniqueDeviceId()
        appVersion = com.blankj.utilcode.util.AppUtils.getAppVersionName()

        screenWidth = ScreenUtils.getScreenWidth()
        screenHeight = ScreenUtils.getScreenHeight()
        screenDpi = ScreenUtils.getScreenDensityDpi()
    }

    /**
     * Compares keys by plain String.compareTo, so ordering is case-sensitive: "Z" sorts before
     * "a".
     */
    private object EntryKeyComparator : Comparator<Map.Entry<String, String>> {
        override fun compare(lhs: Map.Entry<String, String>, rhs: Map.Entry<String, String>): Int {
            return lhs.key.compareTo(rhs.key)
        }
    }

    /**
     * Mutates params in place by adding "sign", so callers must send the same map they passed in.
     */
    override fun sign(params: MutableMap<String, String>) {
        // obtain a sorted collection of the params by the keys
        val sortedEntries: MutableList<Map.Entry<String, String>> = mutableListOf()
        sortedEntries += params.entries
        // The secret "key" entry is only hashed; it is never written into params.
        sortedEntries += AbstractMap.SimpleEntry("key", "YOUR_SIGN_KEY")
        // sortWith is stable, so if params also has a "key", that entry comes before the fixed
        // one.
        sortedEntries.sortWith(EntryKeyComparator)

        val stringBuilder = StringBuilder()

        for (entry in sortedEntries) {
            // Entries with empty values are left out of the signed string but still stay in
            // params.
            if (!TextUtils.isEmpty(entry.value)) {
                var valueEnc = URLEncoder.encode(entry.value, "UTF-8")
                if (valueEnc.contains("(")) {
                    valueEnc = valueEnc.replace("(", "%28")
                }
                if (valueEnc.contains(")")) {
                    valueEnc = valueEnc.replace(")", "%29")
                }
                if (valueEnc.contains("\"")) {
                    valueEnc = valueEnc.replace("\"", "%22")
                }
                if (valueEnc.contains("!")) {
                    valueEnc = valueEnc.replace("!", "%21")
                }
                if (valueEnc.contains("'")) {
                    valueEnc = valueEnc.replace("'", "%27")
                }
                // URLEncoder leaves "*" unencoded and turns spaces into "+", so only this
                // replacement changes output in practice.
                if (valueEnc.contains("*")) {
                    valueEnc = valueEnc.replace("*", "%2A")
                }
                stringBuilder.append(entry.key).append("=").append(valueEnc).append("&")
            }
        }

        // Drops the trailing "&". For example, {b=2, a=1} hashes "a=1&b=2&key=…".
        val sign = EncryptUtils.encryptMD5ToString(stringBuilder.substring(0, stringBuilder.length - 1))
        params["sign"] = sign.lowercase(Locale.getDefault())
    }

    override fun buildHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["device"] = "android"
        headers["device_version"] = Build.VERSION.RELEASE

        headers["ver"] = appVersion
        headers["deviceuuid"] = deviceUuid
        // Server time is in milliseconds. 1700000000123 becomes "1700000000".
        val sec = AppUtils.getServerTime() / 1000
        headers["timesign"] = sec.toString()
        headers["width"] = screenWidth.toString()
        headers["height"] = screenHeight.toString()
        headers["dpi"] = screenDpi.toString()

        headers["api_version"] = apiVersion
        var token: String
        // Reloads from preferences only when the cached token is empty, so a stored token is
        // reused across calls.
        if (TextUtils.isEmpty(accessToken)) {
            token = PrefStore.getPref("token", "")
            accessToken = token
        } else {
            token = accessToken
        }

        headers["access_token"] = token
        if (!headers.containsKey("wid")) {
            headers["wid"] = PrefStore.getPref("merchant_id", "")
        }
        return headers
    }

    companion object {
        @JvmField
        var accessToken = PrefStore.getPref("token", "");
    }
}
