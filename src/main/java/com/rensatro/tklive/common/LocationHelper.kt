/*
 * Gets a rough device position for a fragment and hands it to a LocationCallback. requestLocation
 * stores the callback. If both fine and coarse permissions are held, it reads the location at
 * once. Otherwise it shows a rationale dialog whose confirm button requests them under request
 * code 1234. The host must forward its permission results to onRequestPermissionsResult, so that
 * EasyPermissions routes them to onPermissionsGranted or onPermissionsDenied. A failed lookup
 * still reports (0.0, 0.0), while a cancelled dialog or a denial never calls the callback.
 */
package com.rensatro.tklive.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.location.Criteria
import android.location.LocationManager
import android.util.Log

import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.ToastUtils
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.util.AppSettingsLauncher

import pub.devrel.easypermissions.EasyPermissions

class LocationHelper(private val fragment: Fragment) : EasyPermissions.PermissionCallbacks {

    private val requestCode = 1234
    /**
     * Replaced by each requestLocation call, so only the latest caller is answered.
     */
    private var callback: LocationCallback? = null
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun requestLocation(callback: LocationCallback?) {
        this.callback = callback
        if (hasPermissions()) {
            locateDevice()
        } else {
            showRationaleDialog()
        }
    }


    private fun hasPermissions(): Boolean {
        return EasyPermissions.hasPermissions(fragment.requireContext(), *permissions)
    }

    /**
     * Only reached after hasPermissions() or from onPermissionsGranted(), which runs it for this request code when
     * coarse location is listed.
     */
    @SuppressLint("MissingPermission")
    private fun locateDevice() {
        val lm = fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        criteria.isAltitudeRequired = false
        criteria.isBearingRequired = false
        criteria.isCostAllowed = false
        criteria.powerRequirement = Criteria.POWER_LOW
        criteria.accuracy = Criteria.ACCURACY_COARSE
        // Only enabled providers are considered; if none matches, the network provider name is
        // used.
        val provider = lm.getBestProvider(criteria, true)
        // Reads only the cached last fix and requests no new update, so a device with no stored
        // fix takes the failure branch.
        val location = lm.getLastKnownLocation(provider ?: LocationManager.NETWORK_PROVIDER)
        if (location != null) {
            val lng: Double = location.longitude
            val lat: Double = location.latitude
            Log.e("LocationHelper", "lng = $lng, lat = $lat")
            this.callback?.onLocation(lat, lng)
        } else {
            // The caller receives this like a real position; only the toast signals the failure.
            this.callback?.onLocation(0.0, 0.0)
            ToastUtils.showShort("获取位置失败")
        }
    }

    private fun showRationaleDialog() {
        val confirmDialog = ConfirmDialog(fragment.requireContext())
            .setTitle("提示")
        confirmDialog.setMessage("为了个性化推荐附近的小店，请允许使用访问位置信息的权限")
        confirmDialog.setPositiveButton("确定",
                { dialog, _ ->
                    dialog.dismiss()
                    // The rationale text is empty because this dialog has already explained the
                    // request.
                    EasyPermissions.requestPermissions(fragment, "", requestCode, *permissions)
                }).setNegativeButton("取消", null)
            .show()
    }


    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Coarse is enough for locating, as the user may grant only the approximate location.
        if (requestCode == this.requestCode && perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locateDevice()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A permanently denied permission can no longer be requested through the system dialog, so
        // the user is sent to the app settings instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(fragment, perms)) {
            AppSettingsLauncher.openSettings(fragment.requireActivity())
        } else {
            val confirmDialog = ConfirmDialog(fragment.requireContext())
            confirmDialog.setMessage("授予权限后才能获取定位")
            confirmDialog.setPositiveButton("确定", DismissListener)
                .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    fun shouldShowRationale(permission: String): Boolean {
        // Always returns false, whatever permission is passed.
        return false
    }

    interface LocationCallback {
        fun onLocation(latitude: Double, longitude: Double)
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

    }
}
