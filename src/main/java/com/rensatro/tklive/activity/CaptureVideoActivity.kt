/*
 * Screen that takes a pasted link, fetches a video material for it from Api, downloads that
 * material's video into the external cache, saves it with VideoSaver and copies the material's
 * title to the clipboard. A click on the capture button runs loadVideoMaterial, and its success
 * starts downloadVideo. Both report through the shared tipDialog. Download progress and results
 * are posted through handler, and handler's message 0 closes the dialog 2000 ms after a result.
 * requestCall holds the running download; a new download cancels it, and so does onDestroy.
 */
package com.rensatro.tklive.activity

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.ActivityCaptureVideoBinding
import com.rensatro.tklive.dialog.TipDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.DataResult
import com.rensatro.tklive.model.VideoMaterial
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.VideoSaver
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.landalin.xlib.config.ActivityConfig
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.download.Downloader
import com.landalin.xlib.download.FileInfo
import com.landalin.xlib.download.ParsedCallback
import com.wxbocai.live.R
import io.reactivex.disposables.Disposable
import okhttp3.Call
import okhttp3.Response
import java.io.File
import java.io.IOException

class CaptureVideoActivity : BaseActivity() {


    /**
     * Assigned in initBinding; getRootView and onCreate both read it, so they depend on
     * initBinding having run first.
     */
    private lateinit var mBinding: ActivityCaptureVideoBinding

    private val loadingDialog by lazy { LoadingDialog(this) }
    private val tipDialog by lazy { TipDialog(this) }

    private var disposable: Disposable? = null
    /**
     * Only the latest download is kept here, so that downloadVideo and onDestroy can cancel it.
     */
    private var requestCall: Call? = null


    /**
     * Only btnCapture is handled. An empty link shows a toast and sends no request.
     */
    private val clickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            when (v) {
                mBinding.btnCapture -> {
                    if (TextUtils.isEmpty(mBinding.etLink.text)) {
                        ToastUtils.showShort("请先填写链接")
                    } else {
                        loadVideoMaterial()
                    }

                }
            }
        }
    }

    // Message 0 closes the tip dialog
    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            0 -> {
                tipDialog.dismiss()
            }
        }
        true
    })


    private fun downloadVideo(url: String) {
        // Cancels any earlier download first. Its callbacks then see isCanceled and return without
        // touching the dialog.
        requestCall?.cancel()
        var progressMsg = ""
        // Reads progressMsg when it runs, not when it is posted, so a queued runnable always shows
        // the newest progress text.
        val progressRunnable = Runnable {
            tipDialog.updateMessage(progressMsg)
        }
        requestCall = Downloader.downloadFile(
                url,
                getExternalCacheDir()!!.absolutePath,
                object : ParsedCallback<FileInfo>() {
                    override fun onSuccess(call: Call, response: Response, result: FileInfo) {
                        Log.d("tian", "onSuccess")
                        // A cancelled download neither saves the file nor reports success.
                        if (call.isCanceled) return
                        val file = File(result.path)
                        if (file.exists()) {
                            VideoSaver.saveVideo(this@CaptureVideoActivity, file, url)
                        }
                        // Dialog and toast work is posted to handler, which was created with the
                        // activity on its thread, instead of running on the callback's thread.
                        handler.post {
                            tipDialog.update(true,"视频已保存至相册", false)
                            tipDialog.show()
                            ToastUtils.showShort("素材文案已复制到粘贴版")
                        }
                        // Schedules message 0, which dismisses the tip dialog two seconds after
                        // the result is shown.
                        handler.sendEmptyMessageDelayed(0, 2000)
                    }

                    override fun onProgress(downloaded: Long, total: Long, done: Boolean) {
                        super.onProgress(downloaded, total, done)
                        // Converts bytes to megabytes for the message, e.g. 5242880 / 1024 / 1024
                        // = 5.0, which formats as "5.0" with "%.1f".
                        val downloadedM = downloaded / 1024.0f / 1024.0f
                        val totalM = total / 1024.0f / 1024.0f
                        Log.i(
                                "tian",
                                "onProgress, ${String.format("%.1f", downloadedM)} / ${String.format(
                                        "%.1f",
                                        totalM
                                )},   $done"
                        )
                        progressMsg =
                                "正在下载${String.format("%.1f", downloadedM)}/${String.format(
                                        "%.1f",
                                        totalM
                                )}M"
                        handler.post(progressRunnable)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        super.onFailure(call, e)
                        Log.e("tian", "onFailure,  ${e.message}")
                        // A cancelled call leaves the tip dialog to the download that replaced it.
                        if (call.isCanceled) return
                        handler.post {
                            tipDialog.update(false, "下载失败，请重试")
                        }
                        handler.sendEmptyMessageDelayed(0, 2000)

                    }

                }
        )
    }


    private fun loadVideoMaterial() {
        loadingDialog.show()
        val link = mBinding.etLink.text.toString()
        // Sends the link to getOctopusMaterials. The Rx chain first applies HttpManager's
        // scheduler, then binds to the activity lifecycle, so the request stops when the activity
        // ends.
        HttpManager.getInstance().create(Api::class.java).getOctopusMaterials(link)
                .compose(HttpManager.getScheduler())
                .compose(lifecycleProvider.bindToLifecycle())
                .subscribe(object : ToastResultCallback<DataResult<VideoMaterial>>() {
                    override fun onFailed(e: Exception) {
                        loadingDialog.dismiss()
                        // On failure the loading dialog closes, the tip dialog shows the failure,
                        // and message 0 closes it two seconds later.
                        tipDialog.update(false, "采集失败，请重试", true)
                        tipDialog.show()
                        handler.sendEmptyMessageDelayed(0, 2000)
                    }

                    override fun onSuccess(result: DataResult<VideoMaterial>) {
                        loadingDialog.dismiss()
                        tipDialog.update(true, "采集成功", true)
                        tipDialog.show()
                        // No close message is sent here. The tip dialog stays open for the
                        // download's progress, and the download's own success or failure schedules
                        // its closing.
                        downloadVideo(result.data.url)
                        val cmb =
                                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The material's title is copied as plain text at the same moment the
                        // download starts.
                        cmb.setPrimaryClip(ClipData.newPlainText("Label", result.data.title))
                    }

                })

    }

    override fun initBinding() {
        mBinding = ActivityCaptureVideoBinding.inflate(layoutInflater)
    }

    override fun configure(config: ActivityConfig) {
        super.configure(config)
        // Overrides the 2dp line height set by BaseActivity.configure.
        config.lineHeight = 0
        config.title = "采集视频素材"
        config.showTitleBar = true
        config.showBack = true
    }

    override fun getRootView(): ConstraintLayout {
        return mBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the link field a grey rounded background with an 8dp corner radius.
        mBinding.etLink.background =
                AppUtils.createRoundRectDrawable(Color.parseColor("#EDEDED"), DimenUtils.dp(8).toFloat())
        mBinding.btnCapture.setOnClickListener(clickListener)

        Glide.with(this@CaptureVideoActivity)
                .load(R.mipmap.img_vm_example1)
                .into(mBinding.ivExample1)
        Glide.with(this@CaptureVideoActivity)
                .load(R.mipmap.img_vm_example2)
                .into(mBinding.ivExample2)
    }

    override fun onDestroy() {
        disposable?.dispose()
        requestCall?.cancel()
        // Drops a pending message 0 so that the tip dialog is not dismissed after the activity is
        // gone.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0)
        }
        super.onDestroy()
    }

    /**
     * Not cancelable, so back cannot close it while the material request is pending. Both request
     * callbacks dismiss it.
     */
    private class LoadingDialog(context: Context) : Dialog(context, R.style.DialogStyle) {
        init {
            val tvText = TextView(context).apply {
                text = "采集中，请稍后"
                textSize = 16f
                setTextColor(Color.WHITE)
            }
            setContentView(tvText)
            setCancelable(false)
        }

    }

}
