package com.rensatro.tklive.activity.plugin

import com.blankj.utilcode.util.ToastUtils
import com.landalin.xlib.plugin.BaseActivityPlugin
import com.rensatro.tklive.activity.pusher.LivePusherActivity
import com.rensatro.tklive.activity.pusher.LiveComponents
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.model.ChatMsg

/**
 * Screen-capture live through the LiteAV pusher: the screen is pushed instead of the camera. The
 * pusher reports the capture's start (1004) or failure (-1308, -1309) to the activity, which
 * passes them on here. While capturing, chat messages are toasted, as the app is then usually
 * behind the captured one.
 */
class ScreenCapturePlugin(private val host: LiveComponents) : BaseActivityPlugin() {
    private var capturing = false
    private var cameraEnabled = true

    /** Pushing starts with the capture, through the activity's own start, when the room is not live yet. */
    fun startCapture() {
        val pusher = host.getPusher() ?: return
        if (cameraEnabled) {
            pusher.stopCameraPreview(true)
            cameraEnabled = false
        }
        pusher.startScreenCapture()
        if (!LiveDataHolder.isLiving) {
            (mActivity as LivePusherActivity).startPusher()
        }
    }

    fun stopCapture() {
        capturing = false
        host.getPusher()?.stopScreenCapture()
    }

    /** Back to the camera: the stream goes on. */
    fun switchToCamera() {
        stopCapture()
        host.getPusher()?.startCameraPreview(host.getPreviewView())
        cameraEnabled = true
    }

    fun setCameraEnabled(enabled: Boolean) {
        cameraEnabled = enabled
    }

    fun onCaptureStarted() {
        capturing = true
        ToastUtils.showShort("录屏直播已开始")
    }

    fun onCaptureError() {
        stopCapture()
        ToastUtils.showShort("当前系统不支持录屏直播")
    }

    fun onCaptureFailed() {
        stopCapture()
        ToastUtils.showShort("录屏启动失败")
    }

    fun onChatMessage(chatMsg: ChatMsg) {
        if (capturing) {
            ToastUtils.showShort("${chatMsg.name}：${chatMsg.msg.content}")
        }
    }

    fun release() {
        stopCapture()
    }
}
