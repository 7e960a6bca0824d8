package com.rensatro.tklive.dialog

import android.content.Context

/** The loading dialog under the names CaptureVideoActivity uses. */
class TipDialog(context: Context) : LoadingDialog(context) {
    @JvmOverloads
    fun update(success: Boolean, message: CharSequence?, loading: Boolean = false) = updateState(success, message, loading)

    fun updateMessage(message: CharSequence?) = setMessage(message)
}
