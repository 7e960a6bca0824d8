package com.rensatro.tklive.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.rensatro.tklive.databinding.DialogLoadingBinding
import com.wxbocai.live.R

/**
 * A spinner or a success/failure mark above a short message. updateState(success, message,
 * loading): a success that is still loading keeps the spinner; otherwise the mark shows.
 */
open class LoadingDialog @JvmOverloads constructor(context: Context, cancelable: Boolean = true) :
    Dialog(context, R.style.DialogStyle) {
    private val binding = DialogLoadingBinding.inflate(layoutInflater)

    init {
        setContentView(binding.root)
        setCancelable(cancelable)
        setCanceledOnTouchOutside(false)
    }

    fun setMessage(message: CharSequence?) {
        binding.tvMessage.text = message
    }

    @JvmOverloads
    fun updateState(success: Boolean, message: CharSequence?, loading: Boolean = false) {
        val spinning = success && loading
        binding.progressBar.visibility = if (spinning) View.VISIBLE else View.GONE
        binding.ivState.visibility = if (spinning) View.GONE else View.VISIBLE
        binding.ivState.setImageResource(if (success) R.mipmap.icon_auth_success else R.mipmap.icon_auth_failed)
        setMessage(message)
    }

    /** Back to the spinner, keeping the message. */
    fun reset() {
        binding.progressBar.visibility = View.VISIBLE
        binding.ivState.visibility = View.GONE
    }
}
