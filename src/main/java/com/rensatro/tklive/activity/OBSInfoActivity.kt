/*
 * Shows the server address and key passed in through the intent extras "Server" and "Key", each
 * with a copy-to-clipboard button, plus a row that opens the web page given by the "Doc" extra.
 * onCreate wires one shared onClick handler to the three views, then fills the text fields, keeps
 * the doc link and fetches the clipboard service. The clipboard service is fetched in onCreate, so
 * no click can use it before then.
 */
package com.rensatro.tklive.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import com.rensatro.tklive.activity.web.CommonWebActivity
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.ActivityObsInfoBinding
import com.blankj.utilcode.util.ToastUtils
import com.landalin.xlib.config.ActivityConfig

class OBSInfoActivity : BaseActivity() {
    private lateinit var binding: ActivityObsInfoBinding

    private lateinit var clipboardManager: ClipboardManager

    private var docUrl: String? = null

    override fun configure(config: ActivityConfig) {
        super.configure(config)
        config.showToolbar = true
        config.showBackButton = true
        config.title = "电脑端直播"
    }

    override fun initBinding() {
        binding = ActivityObsInfoBinding.inflate(layoutInflater)
    }

    fun onClick(v: View) {
        // Matches the clicked view against the binding's views by equality, so a view not listed
        // here does nothing.
        when (v) {
            binding.layoutDoc -> {
                // The web page is opened with the live id, wid, token and user id read from
                // LiveDataHolder at click time.
                CommonWebActivity.launch(
                    this, docUrl, LiveDataHolder.liveId, LiveDataHolder.wid, LiveDataHolder.token, LiveDataHolder.userId, false
                )
            }

            binding.tvServerCopy -> {
                // Copies whatever the TextView shows at the moment of the click, which is the
                // value set from the extras in onCreate.
                val clipData = ClipData.newPlainText("Label", binding.tvServer.text)
                clipboardManager.setPrimaryClip(clipData)
                ToastUtils.showShort("已复制到剪贴板")
            }

            binding.tvKeyCopy -> {
                val clipData = ClipData.newPlainText("Label", binding.tvKey.text)
                clipboardManager.setPrimaryClip(clipData)
                ToastUtils.showShort("已复制到剪贴板")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiveDataHolder.restoreState(savedInstanceState)
        // binding must already be inflated by initBinding at this point; a lateinit binding read
        // before that throws.
        binding.layoutDoc.setOnClickListener(::onClick)
        binding.tvServerCopy.setOnClickListener(::onClick)
        binding.tvKeyCopy.setOnClickListener(::onClick)

        binding.tvServer.setText(intent.getStringExtra("Server"))
        binding.tvKey.setText(intent.getStringExtra("Key"))

        docUrl = intent.getStringExtra("Doc")

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The root background is a vertical gradient from the first color at the top to the second
        // at the bottom.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColors(intArrayOf(Color.parseColor("#FFFBE2E9"), Color.parseColor("#FFFCFCFC")))
        gradientDrawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        binding.viewRoot.background = gradientDrawable
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LiveDataHolder.saveState(outState)
    }

    override fun getContentView(): View {
        return binding.root
    }
}
