/*
 * Opens this app's page in system settings and applies video settings to a Tencent LiteAV pusher.
 * Resolution and bitrate come from the stored "live_definition" preference, and the home-button
 * orientation comes from LiveDataHolder.isLandscape. setDefinition only fills the config; the
 * public entry points call pusher.setConfig so the pusher receives the result. Null config or
 * pusher arguments are ignored.
 */
package com.rensatro.tklive.util

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.annotation.DrawableRes
import com.rensatro.tklive.common.LiveDataHolder
import com.tencent.rtmp.TXLivePushConfig
import com.tencent.rtmp.TXLivePusher

/**
 * Opens the app's system settings page, and sets up the pusher's video from the stored
 * definition ("live_definition": 0 HD, 1 standard) and the room's orientation.
 */
object AppSettingsLauncher {
    // LiteAV values: resolution types 540x960 and 720x1280, home button right (landscape) or down.
    private const val RESOLUTION_540_960 = 1
    private const val RESOLUTION_720_1280 = 2
    private const val HOME_RIGHT = 0
    private const val HOME_DOWN = 1

    @JvmStatic
    fun openSettings(activity: Activity) {
        // A "package:" URI naming this app makes the system open the details page for this app
        // only.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    @JvmStatic
    fun decodeBitmap(resources: Resources, @DrawableRes id: Int): Bitmap = BitmapFactory.decodeResource(resources, id)

    @JvmStatic
    fun applyConfig(config: TXLivePushConfig, pusher: TXLivePusher) {
        // setDefinition does not push anything, so the single setConfig inside
        // onOrientationChanged sends both the definition and the orientation; automatic bitrate is
        // off on this path.
        setDefinition(config, false)
        onOrientationChanged(config, pusher)
    }

    /** Follows LiveDataHolder.isLandscape. */
    @JvmStatic
    fun onOrientationChanged(config: TXLivePushConfig?, pusher: TXLivePusher?) {
        if (config == null || pusher == null) return
        // Landscape rooms put the home button on the right; portrait rooms put it at the bottom.
        config.setHomeOrientation(if (LiveDataHolder.isLandscape) HOME_RIGHT else HOME_DOWN)
        pusher.setConfig(config)
    }

    @JvmStatic
    fun applyDefinition(config: TXLivePushConfig?, pusher: TXLivePusher?, autoAdjustBitrate: Boolean) {
        if (config == null || pusher == null) return
        setDefinition(config, autoAdjustBitrate)
        pusher.setConfig(config)
    }

    private fun setDefinition(config: TXLivePushConfig, autoAdjustBitrate: Boolean) {
        // With no stored value the default 1 selects standard: 540x960 with bitrate 800 to 1200. A
        // stored 0 selects 720x1280 with bitrate 1000 to 1800.
        val hd = PrefStore.getPref("live_definition", 1) == 0
        config.setVideoResolution(if (hd) RESOLUTION_720_1280 else RESOLUTION_540_960)
        config.setMaxVideoBitrate(if (hd) 1800 else 1200)
        config.setMinVideoBitrate(if (hd) 1000 else 800)
        config.setAutoAdjustBitrate(autoAdjustBitrate)
    }
}
