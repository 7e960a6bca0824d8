/*
 * Runs an anchor's live room. It either pushes camera or screen video through a TXLivePusher, or,
 * for a relay room, plays an existing stream with a TXLivePlayer into the same preview view.
 * onCreate reads the room from the intent, subscribes to EventBus topics and requests the init
 * data; when that arrives, the fragment UI and the MQTT message feed are built. Pushing goes
 * through startPusher, the pusher's handshake event, the server's startLive and a repeating status
 * check. Ending goes through stopPusherAndCamera, the stopLiveStream request in fetchLiveResult
 * and finishLive. Flags shared with other screens, such as isLiving, isTempLeave and
 * isScreenCapture, live in LiveDataHolder, and onPause, onResume and onBackPressed all depend on
 * them.
 */
package com.rensatro.tklive.activity.pusher

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.TKApplication
import com.rensatro.tklive.aatest.TestPlugin
import com.rensatro.tklive.activity.BaseActivity
import com.rensatro.tklive.activity.LiveEndActivity
import com.rensatro.tklive.activity.LiveSettingActivity
import com.rensatro.tklive.activity.PlaybackActivity
import com.rensatro.tklive.activity.plugin.LivePkPlugin
import com.rensatro.tklive.activity.plugin.MeetingPlugin
import com.rensatro.tklive.activity.plugin.ScreenCapturePlugin
import com.rensatro.tklive.activity.web.CommonWebActivity
import com.rensatro.tklive.common.Alert
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.common.OrientationHelper
import com.rensatro.tklive.databinding.ActivityLivePusherBinding
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.dialog.MoreDialog
import com.rensatro.tklive.dialog.MusicDialog
import com.rensatro.tklive.dialog.MuteUserListDialog
import com.rensatro.tklive.dialog.RedEnvelopeConfigDialog
import com.rensatro.tklive.dialog.ShareDialog
import com.rensatro.tklive.handleEventSafely
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ResponseCodeInterceptor
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ActivityInit
import com.rensatro.tklive.model.Anchor
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.ChatMsg
import com.rensatro.tklive.model.CommonResult
import com.rensatro.tklive.model.LevInfo
import com.rensatro.tklive.model.LiveInit
import com.rensatro.tklive.model.LiveResult
import com.rensatro.tklive.model.LiveRoom
import com.rensatro.tklive.model.MoreItem
import com.rensatro.tklive.model.UserInfo
import com.rensatro.tklive.mqtt.MqttManager
import com.rensatro.tklive.mqtt.MqttMessageCallback
import com.rensatro.tklive.push.TtsSpeaker
import com.rensatro.tklive.util.AppSettingsLauncher
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.PrefStore
import com.rensatro.tklive.widget.beauty.BeautyPopupWindow
import com.rensatro.tklive.widget.motion.MotionPopupWindow
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.reflect.TypeToken
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.ApiException
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.loading.LoadingHelper
import com.tencent.rtmp.ITXLivePlayListener
import com.tencent.rtmp.ITXLivePushListener
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.TXLivePushConfig
import com.tencent.rtmp.TXLivePusher
import com.tencent.rtmp.ui.TXCloudVideoView
import com.wxbocai.live.R
import org.eclipse.paho.client.mqttv3.MqttMessage
import java.util.concurrent.TimeUnit

/**
 * Receives the EventBus topics that onCreate subscribes to. Every one of them is handled in
 * onEvent.
 */
class LivePusherActivity : BaseActivity(), EventSubscriber {
    companion object {
        private val TAG = LivePusherActivity::class.java.simpleName
    }

    private lateinit var binding: ActivityLivePusherBinding
    /**
     * Set once in parseIntent from the "LiveInfo" parcelable. Its ids are also copied into
     * LiveDataHolder there.
     */
    private lateinit var liveRoom: LiveRoom

    /**
     * Stays null until loadLiveInit succeeds. Menu code reads it with fallbacks, such as
     * visitor_speak ?: 1 and pk_show ?: false.
     */
    private var liveInit: LiveInit? = null
    /**
     * Becomes non-null once stopLiveStream has answered. onBackPressed uses it to choose between
     * asking to end the stream and going straight to the end page.
     */
    private var liveResult: LiveResult? = null

    /**
     * Exists in push mode. player exists in relay mode. restartLive and restartWithStream switch
     * from one to the other.
     */
    private var pusher: TXLivePusher? = null
    private var player: TXLivePlayer? = null

    private lateinit var orientationHelper: OrientationHelper //辅助直播方向相关操作

    // 插件
    private lateinit var pkPlugin: LivePkPlugin
    private lateinit var meetingPlugin: MeetingPlugin
    private lateinit var screenCapturePlugin: ScreenCapturePlugin //录屏插件

    //弹窗
    private lateinit var beautyPopupWindow: BeautyPopupWindow
    private lateinit var motionPopupWindow: MotionPopupWindow

    private lateinit var liveViewFragment: LiveBaseViewFragment

    /**
     * Counts consecutive "not live" answers from the periodic check. It is reset by any "live"
     * answer.
     */
    private var notLiveCount = 0
    /**
     * True between onPause and onResume. onResume uses it to tell a real return from the first
     * resume, and the retry in checkLiveStatus skips its call while it is true.
     */
    private var paused = false
    /**
     * Holds the error dialog that is showing, so that only one shows at a time. The dismiss
     * listener sets it back to null.
     */
    private var dialog: ConfirmDialog? = null //错误提示弹窗

    private val alert: Alert by lazy {
        Alert()
    }
    /**
     * Built on first use with pusherHost, so it reaches whichever pusher is current when it is
     * called, not the one present at creation.
     */
    private val beautyHelper: BeautyController by lazy {
        BeautyController(pusherHost)
    }

    /**
     * Starts as true for the front camera and is toggled only in switchCamera. The mirror choice
     * there depends on it.
     */
    private var frontCamera = true

    /**
     * Shared by the plugins and beautyHelper. Its getters read the activity's fields on each call,
     * so a pusher rebuilt by restartLive is seen without rewiring.
     */
    private val pusherHost = PusherHost()

    /**
     * Message 1 is the repeating live check: it asks the server with periodic = true and then
     * queues itself again. It keeps running until onDestroy removes it. The first run is queued
     * from startLive after 120 s, and each later run comes 60 s after the previous one, because
     * scheduleCheck() here uses first = false.
     */
    private val handler = Handler {
        when (it.what) {
            1 -> {
                checkLiveStatus(true)
                scheduleCheck()
            }
        }
        true
    }

    /**
     * Attached in initPusher and detached first thing in stopPusherAndCamera. Because of that,
     * events from a stopped pusher never reach these handlers.
     */
    private val pushListener: ITXLivePushListener = object : ITXLivePushListener {
        override fun onNetStatus(bundle: Bundle) {
            Log.i("TXLiveNetStatus", bundle.toString())
            val videoBitrate = bundle.getInt("VIDEO_BITRATE")
            val audioBitrate = bundle.getInt("AUDIO_BITRATE")
            val netSpeed = bundle.getInt("NET_SPEED", 0)
            // Passes the video bitrate, audio bitrate and speed (0 when the bundle lacks
            // NET_SPEED) to the top bar's speed view.
            liveViewFragment.getTopFragment().updateNetSpeed(videoBitrate, audioBitrate, netSpeed)
        }

        override fun onPushEvent(event: Int, bundle: Bundle) {
            when (event) {
                1001 -> {
                    Log.i("TXLivePushEvent", "已经成功连接到腾讯云推流服务器, $bundle")
                }
                1002 -> {
                    Log.i("TXLivePushEvent", "与服务器握手完毕,一切正常，准备开始推流, $bundle")
                    // Only this event asks the server to start the live. requestStartLive returns
                    // early once isLiving is true, so a later handshake after a reconnect does not
                    // start the live again.
                    requestStartLive()
                }
                1003 -> {
                    Log.i("TXLivePushEvent", "推流器已成功打开摄像头（Android部分手机这个过程需要1-2秒）, $bundle")
                }
                1007 -> {
                    val evtMsg = bundle.getString("EVT_MSG")
                    Log.i("TXLivePushEvent", evtMsg ?: "")
                    // Reapplies the beauty level currently selected in the popup to the pusher.
                    beautyHelper.applyBeautyList(beautyPopupWindow.beautyLevels.currBeautyLevel)
                }
                1101 -> {
                    // Shows a banner at the top for 5000 ms warning that the network is poor,
                    // without stopping the push.
                    alert.show(this@LivePusherActivity, Gravity.TOP, "你的网络环境不佳，请尽快更换网络，保证正常直播", 5000)
                }
                1004 -> {
                    screenCapturePlugin.onCaptureStarted()
                    // Switches the bottom bar to screen-capture mode. For the menu's
                    // screen-capture item, this is where the UI catches up after
                    // screenCapturePlugin.startCapture().
                    liveViewFragment.getBotFragment().setLiveType(true, true)
                }
                -1309 -> {
                    screenCapturePlugin.onCaptureError()
                }
                -1310 -> {
                    ToastUtils.showShort("录屏受到干扰!!!")
                }
                -1308 -> {
                    screenCapturePlugin.onCaptureFailed()
                }
                -1312 -> {
                    ToastUtils.showShort("screen capture switch display failed")
                }
                -1307 -> {
                    // Fatal case: stops locally, then tells the server the stream stopped without
                    // finishing, and shows a dialog whose confirm button closes the screen.
                    stopPusherAndCamera()
                    fetchLiveResult()
                    showErrorDialog("请检查网络连接是否正常")
                }
                else -> {
                    Log.e("TXLivePushEvent", "Event=$event,  $bundle")
                    // Only -1301, -1302 and -1313 end the stream here, the same way as -1307 but
                    // with a different message. Every other unlisted code is only logged.
                    if (event == -1301 || event == -1302 || event == -1313) {
                        stopPusherAndCamera()
                        fetchLiveResult()
                        showErrorDialog("直播推流异常，请重新开播")
                    }
                }
            }
        }
    }

    //播放器监听
    class PlayEventListener : ITXLivePlayListener {

        override fun onPlayEvent(event: Int, bundle: Bundle) {
            Log.i(TAG, "Event=$event,  $bundle")
        }

        override fun onNetStatus(bundle: Bundle) {
        }

    }

    inner class PusherHost : LiveComponents {
        override fun getPreviewView(): TXCloudVideoView {
            return binding.txVideoView
        }

        /**
         * Null in relay mode, so plugins must handle a missing pusher.
         */
        override fun getPusher(): TXLivePusher? {
            return this@LivePusherActivity.pusher
        }

        override fun getPushConfig(): TXLivePushConfig? {
            // Reads the live config from the current pusher, or returns null when there is none.
            return this@LivePusherActivity.pusher?.getConfig()
        }
    }

    /**
     * Maps MoreDialog item types to actions. Whatever the type, even one not listed, the dialog is
     * dismissed after the when.
     */
    private val moreItemListener = object : MoreDialog.OnItemEventListener {
        override fun onItemClick(dialog: MoreDialog, item: MoreItem) {
            when (item.type) {
                0 -> {
                    pkPlugin.showPkDialog()
                }
                1 -> {
                    val fragment = liveViewFragment.getMessageFragment()
                    fragment?.showInputDialog()
                }
                6 -> {
                    //直播间设置
                    LiveDataHolder.isTempLeave = true
                    val bundle = Bundle().apply {
                        putParcelable("LiveInfo", liveRoom)
                        putParcelable("Flux", liveViewFragment.getTopFragment().fluxInfo)
                        // Defaults to 1 when the init data has not loaded yet.
                        putInt("VisitorSpeak", liveInit?.visitor_speak ?: 1)
                    }
                    ActivityUtils.startActivity(
                        bundle,
                        this@LivePusherActivity,
                        LiveSettingActivity::class.java
                    )
                }
                3 -> {
                    // && binds tighter than ||, so this reads as isLiving or (live_status 1 and
                    // push_device 1).
                    if (LiveDataHolder.isLiving || liveRoom.live_status == 1 && liveRoom.push_device == 1) {
                        // With check = true the server is only asked. On success a confirm dialog
                        // appears, and confirming it calls requestCheck(false), which sends the
                        // notice.
                        requestCheck(true)
                    } else {
                        ToastUtils.showShort("开播后才可通知粉丝")
                    }
                }
                4 -> {
                    val fragment = liveViewFragment.getFloatingFragment()
                    fragment?.showAllAdCategories()
                }
                2 -> {
                    // Posted with no value, so the EVENT_SHARE branch of onEvent reads its dim
                    // flag as false.
                    EventBus.obtain(AppConstants.EVENT_SHARE).post()
                }
                5 -> { //禁言用户列表
                    MuteUserListDialog.newInstance().show(supportFragmentManager, "MuteUserListDialog")
                }
                9 -> {
                    //弹出确认窗体
                    val confirmDialog = ConfirmDialog(this@LivePusherActivity)
                    // The offer depends on the current mode: in screen capture it offers the
                    // camera, otherwise it offers screen capture.
                    if (LiveDataHolder.isScreenCapture) {
                        confirmDialog.title("开始视频直播")
                        confirmDialog.message("将开启摄像头直播。")
                        confirmDialog.positiveButton("确定") { di, _ ->
                            di.dismiss()
                            screenCapturePlugin.switchToCamera()
                            // setLiveType(false, true) puts the bottom bar back into camera mode
                            // at once, because no pusher event reports the switch.
                            liveViewFragment.getBotFragment().setLiveType(false, true)
                        }.negativeButton("取消", null)
                    } else {
                        confirmDialog.title("开始录屏直播")
                        confirmDialog.message("将截取手机屏幕上显示的所有内容直播。")
                        confirmDialog.positiveButton("确定") { dialog, _ ->
                            dialog.dismiss()
                            // The bottom bar is updated later, when the pusher reports event 1004
                            // to pushListener.
                            screenCapturePlugin.startCapture()
                        }.negativeButton("取消", null)
                    }
                    confirmDialog.show()
                }
                10 -> {
                    RedEnvelopeConfigDialog().show(
                        supportFragmentManager,
                        "RedEnvelopeConfigDialog"
                    )
                }
                11 -> { //统计
                    LiveDataHolder.isTempLeave = true
                    CommonWebActivity.start(
                        this@LivePusherActivity,
                        liveRoom.statistic_url,
                        liveRoom.id, liveRoom.wid, liveRoom.group_id, liveRoom.unid
                    )
                }
                12 -> { //订单
                    LiveDataHolder.isTempLeave = true
                    CommonWebActivity.launch(
                        this@LivePusherActivity,
                        liveRoom.order_top_url,
                        liveRoom.id, liveRoom.wid, liveRoom.group_id, liveRoom.unid, false
                    )
                }
                13 -> {
                    LiveDataHolder.isTempLeave = true
                    startActivity(
                        Intent(
                            this@LivePusherActivity,
                            PlaybackActivity::class.java
                        )
                    )
                }
                14 -> {
                    meetingPlugin.showMeetingDialog()
                }
                15 -> {
                    LiveDataHolder.isTempLeave = true
                    CommonWebActivity.launch(
                        this@LivePusherActivity,
                        liveInit?.union_url,
                        liveRoom.id, liveRoom.wid, liveRoom.group_id, liveRoom.unid, false
                    )
                }
                17 -> {
                    switchCamera()
                }
            }
            dialog.dismiss()
        }

        // Handles the toggle items. Unlike onItemClick, it dismisses the dialog only for type 16.
        override fun onItemCheckedChanged(dialog: MoreDialog, item: MoreItem) {
            when (item.type) {
                7 -> {
                    // In relay mode there is no pusher, so the toggle does nothing and the
                    // preference is not stored either.
                    val pusher = pusher ?: return
                    // This stored preference is what startPreview and switchCamera read later.
                    PrefStore.putPref("live_mirror", item.isChecked)
                    pusher.setMirror(item.isChecked)
                    if (item.isChecked) {
                        ToastUtils.showShort("观众和你看到的画面是一样的")
                    } else {
                        ToastUtils.showShort("观众和你看到的画面是相反的")
                    }
                }
                16 -> {
                    val window = this@LivePusherActivity.window
                    // Posted to the decor view, so the dismiss runs on a later main-loop pass
                    // instead of inside the dialog's own callback.
                    window.decorView.post(DismissDialogRunnable(dialog))
                    if (item.isChecked) {
                        //横屏直播
                        val confirmDialog = ConfirmDialog(this@LivePusherActivity)
                            .title("切换到横屏直播")
                        confirmDialog.message("横屏直播时，主播PK、主播连线、房间广告等功能将不可用。")
                        // The dialog cannot be cancelled, so landscape starts only when confirmed.
                        // Unchecking goes back to portrait at once without asking.
                        confirmDialog.positiveButton("我知道了") { dialog: DialogInterface, _ ->
                                dialog.dismiss()
                                // If the change is delivered to onConfigurationChanged, that
                                // method records it in LiveDataHolder.isLandscape, and the
                                // system-UI listener in onCreate relies on that flag.
                                orientationHelper.toLandscape()
                                AppUtils.setWindowFullScreen(
                                    this@LivePusherActivity.window,
                                    true
                                )
                            }.apply {
                                setCancelable(false)
                            }
                            .show()
                    } else {
                        orientationHelper.toPortrait()
                        AppUtils.setWindowFullScreen(this@LivePusherActivity.window, false)
                    }
                }
            }
        }
    }

    /**
     * Holds only the MoreDialog, so the posted runnable keeps no reference to the activity.
     */
    class DismissDialogRunnable(private val dialog: MoreDialog) : Runnable {
        override fun run() {
            dialog.dismiss()
        }
    }

    private class ShareResultListener : ShareDialog.OnShareInvokeResultListener {
        override fun onResult(shareType: Int, shareSuccess: Boolean) {
            // A successful share marks a temporary leave, so coming back from the share target
            // does not pause the push or trigger the live check. A failed share clears the flag.
            LiveDataHolder.isTempLeave = shareSuccess
        }
    }

    override fun isImmersionEnabled(): Boolean {
        return false
    }

    override fun getContentView(): ConstraintLayout {
        // Reads binding, so inflateBinding must have run before this is called.
        return binding.root
    }

    override fun inflateBinding() {
        binding = ActivityLivePusherBinding.inflate(layoutInflater)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Speech is turned off for the whole session and turned back on in onDestroy.
        TtsSpeaker.getInstance().setEnabled(false)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) //禁用状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) //保持屏幕亮屏状态
        // In landscape, when the system bars reappear (visibility equals SYSTEM_UI_FLAG_VISIBLE),
        // full screen is forced again.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            //保持横屏直播的沉浸式状态
            if (LiveDataHolder.isLandscape && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                AppUtils.setWindowFullScreen(this@LivePusherActivity.window, true)
            }
        }
        // Each topic is bound to this activity with bindLifecycle and delivered to onEvent.
        EventBus.observe(AppConstants.EVENT_CAPTURE_MODE).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_START_LIVE).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_BOTTOM_ACTION).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_RESTART_LIVE).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_SHARE).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_VISITOR_SPEAK).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_EAR_MONITORING).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        EventBus.observe(AppConstants.EVENT_LIVE_SETTING).apply {
            bindLifecycle(this@LivePusherActivity)
            subscribe(this@LivePusherActivity)
        }
        // parseIntent fills the LiveDataHolder ids before the first request is built from
        // LiveDataHolder.commonParams().
        parseIntent()
        //加载直播间数据
        loadLiveInit()
        orientationHelper = OrientationHelper(this)
        // The plugins receive pusherHost rather than the pusher itself, so it does not matter that
        // the pusher is still null at this point.
        initPlugins()

        // A relay room plays the room's origin stream URL, or an empty string when it has none,
        // instead of opening the camera.
        if (LiveDataHolder.isTransLive) {
            initPlayer()
            val url = liveRoom.streamUrl?.origin ?: ""
            startPlayback(url)
        } else {
            initPusher()
            startPreview()
        }
        //弹窗
        initPopupWindows()
    }

    private fun releasePlayer() {
        // The listener is cleared before stopping, so the stop produces no callbacks. The view is
        // detached so that the pusher preview can take over txVideoView.
        player?.setPlayListener(null)
        player?.stopPlay(true) //true代表清除最后一帧画面
        player?.setPlayListener(null)
        player?.setPlayerView(null)
        player = null
    }

    override fun onDestroy() {
        // The MQTT subscription is dropped before the disconnect.
        MqttManager.getInstance().unsubscribe()
        MqttManager.getInstance().disconnect()
        // Removes the pending repeating live check so that it cannot run after destruction.
        handler.removeMessages(1)
        stopPusherAndCamera()
        releasePlayer()
        binding.txVideoView.onDestroy()
        // Resets the shared flags for the next session. This runs after stopPusherAndCamera, which
        // has already set isLiving to false.
        LiveDataHolder.clear()
        TtsSpeaker.getInstance().setEnabled(true)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        paused = true
        // The push is paused only while live and when none of these hold: an in-app temporary
        // leave, keepPushing, or screen-capture mode, in which the push keeps running.
        if (LiveDataHolder.isLiving && !LiveDataHolder.isTempLeave && !LiveDataHolder.keepPushing && !LiveDataHolder.isScreenCapture) {
            pusher?.pausePusher() //暂停推流
            liveViewFragment.getFloatingFragment()?.onLivePaused()
        }
        // Motion effects are paused on every pause, whatever the live state.
        beautyHelper.pauseMotion()
    }

    override fun onResume() {
        super.onResume()
        // Mirrors the onPause conditions. The pusher is resumed only after the server confirms the
        // room is still live. If the anchor was away long enough for the server to end the room,
        // the answer is "not live" and the session-ended dialog appears.
        if (pusher != null && paused && LiveDataHolder.isLiving) {
            if (!LiveDataHolder.isTempLeave && !LiveDataHolder.keepPushing && !LiveDataHolder.isScreenCapture) {
                checkLiveStatus()
            }
        }
        beautyHelper.resumeMotion()
        paused = false
        // Cleared on every resume, so the next onPause checks the temporary-leave case afresh.
        LiveDataHolder.isTempLeave = false
    }

    private fun startPreview() {
        binding.txVideoView.visibility = View.VISIBLE
        pusher?.startCameraPreview(binding.txVideoView) //开启摄像头预览
        // The mirror preference defaults to true.
        pusher?.setMirror(PrefStore.getPref("live_mirror", true)) //默认镜像
    }

    /**
     * The player shares txVideoView with the pusher preview, so only one of them should be
     * attached at a time.
     */
    private fun initPlayer() {
        //配置播放器属性
        val playListener = PlayEventListener()
        val player = TXLivePlayer(this)
        //开启硬件加速
        player.apply {
            enableHardwareDecode(true)
            setRenderMode(0)
            setPlayListener(playListener)
            setPlayerView(binding.txVideoView)
        }
        this.player = player
    }

    private fun initPusher() {
        val config = TXLivePushConfig().apply {
            // Ear monitoring starts from the stored preference, with false as the default. The
            // EVENT_EAR_MONITORING handler changes it later.
            enableAudioEarMonitoring(
                PrefStore.getPref(
                    "live_ear_monitoring",
                    false
                )
            )
        }

        val pusher = TXLivePusher(this) //直播推流
        pusher.setPushListener(pushListener)

        // 配置推流视频参数
        AppSettingsLauncher.applyConfig(config, pusher)
        // The field is assigned last, after the listener and the settings are in place.
        // restartLive calls this again to build a fresh pusher.
        this.pusher = pusher
    }

    private fun stopPusherAndCamera() {
        // Clears the motion template, then detaches the listener before stopping, so the stop's
        // own events, such as the error codes that call this method, do not re-enter pushListener.
        pusher?.getBeautyManager()?.setMotionTmpl(null)
        pusher?.setPushListener(null)
        pusher?.stopPusher()
        pusher?.stopCameraPreview(true)
        pusher?.stopScreenCapture()
        // Sets isLiving to false even when there is no pusher. The pusher field itself is kept.
        LiveDataHolder.isLiving = false
    }

    private fun requestCheck(check: Boolean) {
        val prop = LiveDataHolder.commonParams() as MutableMap<String, String>
        // Sends "1" to ask whether the fans can be notified, and "0" to send the notice.
        prop["check"] = if (check) "1" else "0"
        HttpManager.getInstance().create(Api::class.java)
            .getLiveNotice(prop)
            .compose(HttpManager.schedulersTransformer())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<BaseResult>() {
                override fun onSuccess(t: BaseResult) {
                    if (check) {
                        showNotifyFansDialog()
                    } else {
                        ToastUtils.showShort("已通过公众号消息推送给粉丝")
                    }
                }
            })
    }

    /**
     * With periodic, this counts consecutive "not live" answers, and any "live" answer resets
     * the count to 0. The third one in a row ends the stream through showErrorDialog. Without
     * periodic (the resume path), one "live" answer resumes the pusher, one "not live"
     * answer ends the session, and a failed request is tried again.
     */
    private fun checkLiveStatus(periodic: Boolean = false) {
        val api = HttpManager.getInstance().create(Api::class.java)
        api.checkLive(LiveDataHolder.commonParams())
            .compose(lifecycleProvider.bindToLifecycle())
            .compose(HttpManager.schedulersTransformer())
            .subscribe(object : ToastResultCallback<CommonResult>() {
                override fun onSuccess(t: CommonResult) {
                    if (periodic) {
                        if (t.is_live) {
                            notLiveCount = 0
                        } else {
                            notLiveCount++
                        }
                        // Example: answers not, not, live, not, not, not give counts 1, 2, 0, 1,
                        // 2, 3, so the dialog appears on the last one. Later answers call
                        // showErrorDialog again, which returns early while the first dialog is
                        // showing.
                        if (notLiveCount > 2) {
                            showErrorDialog("网络异常，直播已结束")
                        }
                    } else {
                        if (t.is_live) {
                            pusher?.resumePusher()
                            liveViewFragment.getFloatingFragment()?.onLiveResumed()
                        } else {
                            showErrorDialog("长时间离开，直播已结束")
                        }
                    }
                }

                // On the resume path a failed request is asked again 3 s later while the screen
                // is still in front, so a brief network loss does not leave the push paused.
                override fun onFailed(e: Exception) {
                    super.onFailed(e)
                    if (!periodic) {
                        handler.postDelayed({ if (!paused) checkLiveStatus() }, 3000)
                    }
                }
            })
    }

    /**
     * first = true is used only by startLive. Every later run uses the default.
     */
    private fun scheduleCheck(first: Boolean = false) {
        // One repeating check at a time: a live started again replaces the pending one.
        handler.removeMessages(1)
        handler.sendEmptyMessageDelayed(1, if (first) 2 * 60 * 1000L else 60_000L)
    }

    private fun loadLiveInit() {
        HttpManager.getInstance().create(Api::class.java)
            .initLive(LiveDataHolder.commonParams())
            .compose(HttpManager.schedulersTransformer())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<LiveInit>() {
                // The order matters: liveInit must be set before initFragment, which dereferences
                // it with !!.
                override fun onSuccess(t: LiveInit) {
                    LiveDataHolder.isSysMain = t.isSysMain

                    liveInit = t

                    //添加展示控件
                    initFragment()

                    //设置Mqtt
                    initMqtt(t)

                    // A value of 2 in never_receive or acc_never_receive switches on the plugin's
                    // never-receive mode.
                    pkPlugin.setNeverReceive(t.never_receive == 2)
                    meetingPlugin.setNeverReceive(t.acc_never_receive == 2)
                }

                // On failure, the user chooses between retrying (each retry is a new request and
                // can fail again) and leaving the screen.
                override fun onFailed(e: Exception) {
                    val confirmDialog = ConfirmDialog(this@LivePusherActivity)
                    confirmDialog.message("数据初始化失败")
                    confirmDialog.confirmButton(R.string.retry) { df, _ ->
                            df.dismiss()
                            loadLiveInit() //重试
                        }
                        .cancelButton(R.string.exit) { _, _ ->
                            finish()
                        }.show()
                }
            })
    }

    private fun initMqtt(init: LiveInit) {
        // Holds the room topic and the common topic. They are subscribed with QoS 0 each.
        val arr = arrayOf(init.topic, init.commonTopic)
        val mqttManager = MqttManager.getInstance()
        // The broker URI comes from a stored preference, with "" as the default, and the client id
        // comes from the init data.
        mqttManager.init(PrefStore.getPref("mqtt_server_uri", ""), init.clientId)
        mqttManager.setConnectOptions(MqttManager.createConnectOptions())
        mqttManager.setCallback(object : MqttMessageCallback {
                // Runs on every connection, including reconnects, so the subscriptions are
                // restored after the link drops.
                override fun onConnected(isReconnect: Boolean) {
                    //订阅直播间主题
                    MqttManager.getInstance()
                        .subscribe(arr, intArrayOf(0, 0))
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    // The payload is decoded as UTF-8 JSON into a ChatMsg, and the work is
                    // dispatched on msg.type.
                    val string = String(message.payload, Charsets.UTF_8)
                    val chatMsg = GsonUtils.fromJson(string, ChatMsg::class.java)
                    val msgContent = chatMsg.msg
                    when (msgContent.type) {
                        // Type 17 is consumed with no action, so it never reaches the plugins or
                        // the showy fragment in the else branch.
                        17 -> {
                        }
                        20 -> {
                            pauseForFlux()
                        }
                        1 -> {
                            liveViewFragment.getMessageFragment()?.addMessage(chatMsg)
                            screenCapturePlugin.onChatMessage(chatMsg)
                        }
                        54 -> {
                            showChatMessageDialog(chatMsg)
                        }
                        58 -> {
                            // Type 58 carries room counters. Popularity, total users and online
                            // users are kept in liveInit, and fans and popularity are also shown
                            // in the top bar.
                            liveInit?.apply {
                                popularity = chatMsg.msg.popularity
                            }
                            liveViewFragment.getTopFragment().setCounts(
                                chatMsg.msg.fansNum,
                                chatMsg.msg.popularity
                            )
                            liveInit?.apply {
                                spectator = chatMsg.msg.userCount
                            }
                            liveInit?.apply {
                                spectator_online = chatMsg.msg.online
                            }
                        }
                        47 -> {
                            liveViewFragment.getTopFragment().setLikeCount(chatMsg.msg.num.toString())
                        }
                        55 -> {
                            liveViewFragment.getFloatingFragment()?.showCommodityMessage(chatMsg)
                        }
                        73 -> {
                            // For type 73, content holds a nested JSON object, which is parsed a
                            // second time into LevInfo.
                            val levInfo = GsonUtils.fromJson(msgContent.content, LevInfo::class.java)
                            liveViewFragment.getTopFragment().setLevel(levInfo)
                        }
                        49 -> {
                            showSystemDialog(chatMsg)
                        }
                        74 -> {
                            liveViewFragment.getTopFragment().setGangTotal(chatMsg.msg.num)
                            liveViewFragment.getMessageFragment()?.addMessage(chatMsg)
                        }
                        79, 80 -> {
                            liveViewFragment.getMessageFragment()?.addMessage(chatMsg)
                        }
                        82 -> {
                            val users = LiveInit.DisplayUsers()
                            // For type 82, msg.list is a JSON array of UserInfo parsed into the
                            // VIP list. Type 81 below fills the online list the same way.
                            users.list = GsonUtils.fromJson(
                                chatMsg.msg.list,
                                object : TypeToken<ArrayList<UserInfo>>() {}.type
                            )
                            users.total = chatMsg.msg.total.toInt()
                            liveViewFragment.getTopFragment().setVipUsers(users)
                        }
                        81 -> {
                            val users = LiveInit.DisplayUsers()
                            users.list = GsonUtils.fromJson(
                                chatMsg.msg.list,
                                object : TypeToken<ArrayList<UserInfo>>() {}.type
                            )
                            users.total = chatMsg.msg.total.toInt()
                            liveViewFragment.getTopFragment().setOnlineUsers(users)
                        }
                        83 -> {
                            // Empty or unparsable content gives a null anchor, which is still
                            // passed on to the floating fragment.
                            val anchor: Anchor? = if (TextUtils.isEmpty(msgContent.content)) {
                                null
                            } else {
                                try {
                                    GsonUtils.fromJson(chatMsg.msg.content, Anchor::class.java)
                                } catch (ignored: Exception) {
                                    null
                                }
                            }
                            liveViewFragment.getFloatingFragment()?.setAnchor(anchor)
                        }
                        57 -> {
                            liveViewFragment.getFloatingFragment()?.updateRedEnvelope(chatMsg)
                        }
                        84 -> {
                            liveInit!!.activity =
                                GsonUtils.fromJson(chatMsg.msg.content, ActivityInit::class.java)
                            liveViewFragment.getTopFragment().refreshLiveMatch()
                        }
                        else -> {
                            // Plugins see unmatched messages only while live. Types 10, 71 and 15
                            // are also added to the chat list, and every unmatched message is
                            // offered to the showy fragment.
                            if (LiveDataHolder.isLiving) {
                                pkPlugin.handleMessage(chatMsg)
                                meetingPlugin.handleMessage(chatMsg)
                            }
                            when (msgContent.type) {
                                10, 71, 15 -> {
                                    liveViewFragment.getMessageFragment()?.addMessage(chatMsg)
                                }
                            }

                            liveViewFragment.getShowyFragment()?.showMessage(chatMsg)
                        }
                    }
                }
            })
        mqttManager.connect()
    }

    /**
     * At most one error dialog is shown. It cannot be cancelled, and its only button closes the
     * screen.
     */
    private fun showErrorDialog(text: String?) {
        if (dialog?.isShowing == true) {
            return
        }
        val confirmDialog = ConfirmDialog(this)
        dialog = confirmDialog
        confirmDialog.message(text)
        confirmDialog.confirmButton(R.string.confirm) { df, _ ->
            df.dismiss()
            finish()
        }
        confirmDialog.setOnDismissListener {
            dialog = null
        }
        confirmDialog.setCancelable(false)
        confirmDialog.show()
    }

    private fun confirmExit() {
        val confirmDialog = ConfirmDialog(this)
        confirmDialog.message("是否结束直播?")
        // "Continue" only closes the dialog. "End" stops the PK, releases screen capture, stops
        // the push and requests the result with finish = true, so the end page opens once the
        // server answers. If that request fails, isLiving is already false, so the next back press
        // leaves through super.onBackPressed.
        confirmDialog.positiveButton("继续直播", DismissOnClick())
            .negativeButton("结束") { _, _ ->
                //结束直播
                pkPlugin.stopPk()
                screenCapturePlugin.release()
                stopPusherAndCamera()
                fetchLiveResult(true)
            }
            .show()
    }

    private fun showMutedDialog(message: String?) {
        val confirmDialog = ConfirmDialog(this).title("禁播中")
        confirmDialog.message(message)
        confirmDialog.positiveButton("知道了", DismissOnClick()).show()
    }

    /**
     * The dialog's listener is removed on dismiss, and the bottom controls, which the caller hid,
     * reappear 200 ms later.
     */
    private fun showMoreDialog() {
        val dialog = MoreDialog(this)
        dialog.setOnItemEventListener(moreItemListener)
        dialog.setOnDismissListener(PopupWindow.OnDismissListener {
            dialog.setOnItemEventListener(null)
            dialog.setOnDismissListener(null)
            handler.postDelayed({
                liveViewFragment.getBotFragment().showControls()
            }, 200)
        })
        val pkShow = liveInit?.pk_show ?: false
        val meetingShow = liveInit?.acc_show ?: false
        val statisticsShow = !TextUtils.isEmpty(liveRoom.statistic_url)
        val orderShow = !TextUtils.isEmpty(liveRoom.order_top_url)
        val redenvelopeShow = liveRoom.redpaper_show
        //传入值true显示对应选项, false不显示
        dialog.showItems(pkShow, meetingShow, statisticsShow, orderShow, redenvelopeShow, !TextUtils.isEmpty(liveInit?.union_url))
    }

    private fun showNotifyFansDialog() {
        val confirmDialog = ConfirmDialog(this).title("通知粉丝看直播")
        confirmDialog.message("给您的粉丝推送开播通知，30分钟内不可重复推送。")
        confirmDialog.positiveButton("确定") { dialog: DialogInterface, _ ->
            dialog.dismiss()
            requestCheck(false)
        }.negativeButton("取消", null).show()
    }

    /**
     * Does nothing in push mode. Any stream already playing is stopped, clearing its last frame,
     * before the new URL starts. A non-zero start result is only logged.
     */
    private fun startPlayback(url: String) {
        val player = player ?: return
        player.setMute(false)
        if (player.isPlaying) {
            player.stopPlay(true)
        }
        val result = player.startPlay(url, 1)
        Log.i("tian", "开始播放地址：$url")
        if (result != 0) {
            Log.e("tian", "播放地址 {$url} 失败")
        }
    }

    private fun requestStartLive() {
        if (LiveDataHolder.isLiving) {
            return
        }
        val prop: MutableMap<String, String> = LiveDataHolder.commonParams() as MutableMap<String, String>
        // -1 means the extra is absent. Any other value is sent to the server as "repay".
        val repayType: Int = intent.getIntExtra("RepayType", -1)
        if (repayType != -1) {
            prop.put("repay", repayType.toString())
        }
        startLive(prop)
    }

    /**
     * Gives up after 20 s. On success it closes the loading dialog opened by startPusher, marks
     * the session live, arms the periodic check and offers the fans notification at once.
     */
    private fun startLive(prop: Map<String, String>) {
        HttpManager.getInstance().create(Api::class.java).startLive(prop)
            .timeout(20, TimeUnit.SECONDS)
            .compose(lifecycleProvider.bindToLifecycle())
            .compose(HttpManager.schedulersTransformer())
            .subscribe(object : ToastResultCallback<BaseResult>() {
                override fun onSuccess(t: BaseResult) {
                    LoadingHelper.getInstance().dismiss()

                    LiveDataHolder.isLiving = true

                    liveViewFragment.getMessageFragment()?.resetMessageList()

                    liveViewFragment.getTopFragment().showNetSpeedView()
                    liveViewFragment.getFloatingFragment()?.animateExplainIn()

                    scheduleCheck(true)
                    requestCheck(true)
                }

                override fun onFailed(e: Exception) {
                    LoadingHelper.getInstance().dismiss()
                    liveViewFragment.getBotFragment().showStartLive()

                    // On failure, the start button comes back and the push and any screen capture
                    // are stopped. isLiving stays false.
                    pusher?.stopPusher()
                    if (LiveDataHolder.isScreenCapture) {
                        pusher?.stopScreenCapture()
                        screenCapturePlugin.stopCapture()
                    }

                    if (e is ApiException) {
                        // Code 50000010 shows the dialog saying the stream is already being pushed
                        // from a computer. Code 40003 shows the server's message as a ban. Any
                        // other error is shown as a toast.
                        if (e.getCode() == 50000010) {
                            showNotStartDialog()
                        } else if (e.getCode() == 40003) {
                            showMutedDialog(e.message)
                        } else {
                            ToastUtils.showShort(e.message)
                        }
                    } else {
                        ToastUtils.showShort(AppUtils.getErrorMessage(e))
                    }
                }
            })
    }

    private fun showNotStartDialog() {
        val confirmDialog = ConfirmDialog(this).title("暂时无法开播")
        confirmDialog.message("已在电脑端开始推流，停止推流后才能使用APP进行直播")
        confirmDialog.positiveButton("知道了", DismissOnClick())
            .show()
    }

    private class DismissOnClick : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Moves from relay to push: the player is released and a new pusher is built and previewed.
     * The push itself starts only with a later start event.
     */
    private fun restartLive() {
        releasePlayer()

        initPusher()
        startPreview()
        liveViewFragment.getBotFragment().refreshLiveTypeViews()
        liveViewFragment.getBotFragment().setLiveType(LiveDataHolder.isScreenCapture)
    }

    private fun restartWithStream(url: String) {
        // Moves from push to relay. Stopping the pusher first also sets isLiving to false.
        stopPusherAndCamera()

        initPlayer()
        startPlayback(url)
        liveViewFragment.getBotFragment().refreshLiveTypeViews()
    }

    /**
     * Covers the room with the mask and stops the push and any screen capture, but keeps the
     * camera preview running. The server is told without finishing, so isLiving stays true and the
     * next back press, with liveResult now set, goes to the end page.
     */
    private fun pauseForFlux() {
        binding.llFluxMask.visibility = View.VISIBLE
        pusher?.stopPusher()
        pusher?.stopScreenCapture()
        fetchLiveResult()
    }

    private fun fetchLiveResult(finish: Boolean = false) {
        HttpManager.getInstance().create(Api::class.java)
            .stopLiveStream(LiveDataHolder.commonParams())
            .compose(lifecycleProvider.bindToLifecycle())
            .compose(HttpManager.schedulersTransformer())
            .compose(HttpManager.resultTransformer())
            .subscribe(object : ToastResultCallback<LiveResult>() {
                override fun onSuccess(t: LiveResult) {
                    // Storing the result changes onBackPressed: while isLiving is still true, a
                    // back press goes to finishLive instead of asking.
                    liveResult = t
                    liveResult?.setLiveId(LiveDataHolder.liveId)
                    if (finish) {
                        finishLive()
                    }
                }
            })
    }

    /**
     * Calls super.onBackPressed directly, which skips this class's override and so avoids asking
     * again.
     */
    private fun finishLive() {
        liveResult?.setShowStatistics(!TextUtils.isEmpty(liveRoom.statistic_url))
        val bundle = Bundle().apply {
            putSerializable("Live_Result", liveResult)
        } //结束直播页面
        ActivityUtils.startActivity(bundle, this@LivePusherActivity, LiveEndActivity::class.java)
        super.onBackPressed()
    }

    private fun stopRelay() {
        HttpManager.getInstance().create(Api::class.java)
            .unbindTrans(liveRoom.id, liveRoom.wid, liveRoom.group_id)
            .compose(lifecycleProvider.bindToLifecycle())
            .compose(HttpManager.schedulersTransformer())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                // On success the relay flags are cleared and the screen switches back to camera
                // preview. It does not start pushing.
                override fun onSuccess(t: BaseResult) {
                    ToastUtils.showShort("已停止转播")
                    LiveDataHolder.isTransLive = false
                    LiveDataHolder.transLiveName = ""
                    restartLive()
                }
            })
    }

    fun startPusher() {
        // With no pusher the code is -1 and the start-failed toast is shown. On 0, the server
        // start comes later, when pushListener gets the handshake event. The protocol-read
        // preference is stored in both cases.
        val code = pusher?.startPusher(liveRoom.rtmp_url) ?: -1
        if (code == 0) { //正常启动
            LoadingHelper.getInstance().show(this, "开启直播中")
            liveViewFragment.getBotFragment().hideStartLive()
        } else {
            ToastUtils.showShort("开启直播失败")
            pusher?.stopPusher()
        }
        PrefStore.putPref("is_read_protocol", true)
    }

    override fun onBackPressed() {
        // Three cases: live and not ended asks for confirmation; live with a stored result opens
        // the end page; not live leaves normally.
        if (LiveDataHolder.isLiving) {
            if (liveResult == null) {
                // 未结束直播，弹窗确认
                confirmExit()
                return
            } else {
                //已结束直播，退出页面
                finishLive()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Any orientation other than landscape or portrait leaves the flag unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LiveDataHolder.isLandscape = true
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LiveDataHolder.isLandscape = false
        }

        //设置推送视频配置
        AppSettingsLauncher.onOrientationChanged(pusher?.getConfig(), pusher)
        super.onConfigurationChanged(newConfig)
    }

    private fun initFragment() {
        liveViewFragment = LiveBaseViewFragment()
        // liveInit must already be loaded; only loadLiveInit's success path calls this.
        liveViewFragment.setLiveData(liveRoom, liveInit!!)
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, liveViewFragment)
            .runOnCommit {
                liveViewFragment.getFloatingFragment()?.setAudioEffectManager(pusher?.getAudioEffectManager())
            }
            .commit()
    }

    // 初始化直播插件
    private fun initPlugins() {
        // Each plugin gets pusherHost and is registered with addPlugin.
        pkPlugin = LivePkPlugin(pusherHost)
        addPlugin(pkPlugin)

        //添加会议插件
        meetingPlugin = MeetingPlugin(pusherHost)
        addPlugin(meetingPlugin)

        //添加录屏插件
        screenCapturePlugin = ScreenCapturePlugin(pusherHost)
        addPlugin(screenCapturePlugin)

        //调试插件
        addPlugin(TestPlugin())
    }

    private fun initPopupWindows() {
        // Shared by both popups. It undoes what opening the beauty panel hid: the message list is
        // shown again at once and the bottom controls 200 ms later.
        val dismissListener = PopupWindow.OnDismissListener {
            liveViewFragment.getMessageFragment()?.setRecyclerVisible(true)
            handler.postDelayed({
                liveViewFragment.getBotFragment().showControls()
            }, 200)
        }
        beautyPopupWindow = BeautyPopupWindow(this).apply {
            setOnDismissListener(dismissListener)
            setOnBeautyChangedListener(beautyHelper)
        }
        motionPopupWindow = MotionPopupWindow(this).apply {
            setOnDismissListener(dismissListener)
            setOnMotionSelectedListener(beautyHelper)
        }
    }

    /**
     * Reads liveViewFragment, so this must not be called before loadLiveInit has succeeded.
     */
    fun getMessageFragment(): ChildViewMessageFragment? {
        return liveViewFragment.getMessageFragment()
    }

    private fun parseIntent() {
        // When the extra is missing, a toast is shown, the activity finishes and the method
        // returns before LiveDataHolder is filled.
        liveRoom = intent.getParcelableExtra("LiveInfo") ?: run {
            ToastUtils.showShort("Intent Missing Parameters LiveInfo")
            finish()
            return
        }
        LiveDataHolder.liveId = liveRoom.id
        LiveDataHolder.wid = liveRoom.wid
        LiveDataHolder.groupId = liveRoom.group_id
        LiveDataHolder.unid = liveRoom.unid
        LiveDataHolder.isTransLive = liveRoom.is_trans
        LiveDataHolder.transLiveName = liveRoom.be_trans_live_name
    }

    fun getFloatingFragment(): ChildViewFloatingFragment? {
        return liveViewFragment.getFloatingFragment()
    }

    override fun onEvent(event: EventMessage) {
        if (event.isEvent(AppConstants.EVENT_CAPTURE_MODE)) {
            // When refresh is true, only the UI and effect flags change and the camera or capture
            // is not started or stopped. Example: going to capture with refresh false stops the
            // camera preview, disables the camera in the plugin, turns motion and music off and
            // shows the capture intro message.
            val refresh = event.getValue(Boolean::class.javaObjectType)
            if (LiveDataHolder.isScreenCapture) { //录屏
                if (!refresh) {
                    pusher?.stopCameraPreview(true)
                    screenCapturePlugin.setCameraEnabled(false)
                }
                beautyHelper.setMotionEnabled(false)
                liveViewFragment.getMessageFragment()?.updateIntroMessage(true)
                liveViewFragment.getFloatingFragment()?.setMusicEnabled(false)
            } else { //实景
                if (!refresh) {
                    startPreview()
                    screenCapturePlugin.stopCapture()
                }
                beautyHelper.setMotionEnabled(true)
                liveViewFragment.getMessageFragment()?.updateIntroMessage(false)
                liveViewFragment.getFloatingFragment()?.setMusicEnabled(true)
            }
        } else if (event.isEvent(AppConstants.EVENT_START_LIVE)) {
            // In a relay room, the start action first stops the relay.
            if (LiveDataHolder.isTransLive) {
                stopRelay()
            } else if (LiveDataHolder.isScreenCapture) {
                screenCapturePlugin.startCapture()
            } else {
                startPusher()
            }
        } else if (event.isEvent(AppConstants.EVENT_BOTTOM_ACTION)) {
            // Values 0 to 4 map to the panels below. Any other value is ignored.
            val intValue = event.getValue(Int::class.javaObjectType) as Int
            when (intValue) {
                0 -> {
                    liveViewFragment.getFloatingFragment()?.showCommodityDisplay()
                }
                1 -> { //美颜面板
                    beautyPopupWindow.showWindow()
                    liveViewFragment.getBotFragment().hideControls()
                    liveViewFragment.getMessageFragment()?.setRecyclerVisible(false)
                }
                2 -> { //切换摄像头
                    switchCamera()
                }
                3 -> { //背景音乐设置
                    val musicDialog = MusicDialog()
                    musicDialog.show(supportFragmentManager, "javaClass")
                }
                4 -> { //更多设置
                    liveViewFragment.getBotFragment().hideControls()
                    showMoreDialog()
                }
            }
        } else if (event.isEvent(AppConstants.EVENT_RESTART_LIVE)) {
            // A null or empty URL returns to pushing. Any other URL switches to playing that
            // stream.
            val steamUrl = event.getArg(0) as String?
            if (TextUtils.isEmpty(steamUrl)) {
                restartLive()
            } else {
                restartWithStream(steamUrl!!)
            }
        } else if (event.isEvent(AppConstants.EVENT_VISITOR_SPEAK)) {
            // The new value is stored in liveInit, which the settings menu item passes on.
            handleEventSafely(event) {
                liveInit?.visitor_speak = event.getValue(Int::class.javaObjectType) as Int
            }
        } else if (event.isEvent(AppConstants.EVENT_SHARE)) { //处理分享按钮点击事件
            val isDimEnable = event.getValueOrDefault(Boolean::class.javaObjectType, false)
            // Does nothing until the init data with share info has loaded. The dim flag defaults
            // to false.
            if (liveInit == null || liveInit!!.shareInfo == null) {
                return
            }
            val shareDialog = liveInit!!.shareInfo?.let {
                ShareDialog.newInstance(
                    it,
                    LiveDataHolder.liveId
                )
            }
            shareDialog!!.setFromPusher(true)
            shareDialog.setDimEnable(isDimEnable)
            shareDialog.setOnShareInvokeResultListener(ShareResultListener())
            shareDialog.show(supportFragmentManager, "ShareDialog")
        } else if (event.isEvent(AppConstants.EVENT_EAR_MONITORING)) { //耳返
            val enable = event.getValueOrDefault(Boolean::class.javaObjectType, false)
            pusher?.also {
                val config = it.getConfig()
                // The config is changed and then set back on the pusher. Nothing happens when
                // there is no pusher.
                config.enableAudioEarMonitoring(enable)
                it.setConfig(it.getConfig())
            }
        } else if (event.isEvent(AppConstants.EVENT_LIVE_SETTING)) {
            val cmd = event.getArg(0) as Int?
            if (cmd == 0) {
                PrefStore.putPref("live_definition", event.getArg(1) as Int?)
                //设置推送视频配置
                AppSettingsLauncher.applyDefinition(pusher?.getConfig(), pusher, false)
                ToastUtils.showShort("切换成功")
            } else if (cmd == 1) {
                val msgSize = event.getArg(1) as Int?
                PrefStore.putPref("live_msg_size", msgSize)
                val fragment = getMessageFragment()
                fragment?.setFilterEnabled(msgSize == 1)
            }
        }
    }

    private fun switchCamera() {
        pusher?.apply {
            switchCamera()
            frontCamera = !frontCamera
            // The back camera is never mirrored, and the front camera uses the preference.
            // Example: with the preference true, front to back gives setMirror(false), and back to
            // front gives setMirror(true).
            if (frontCamera) {
                setMirror(
                    PrefStore.getPref(
                        "live_mirror",
                        true
                    )
                ) //默认镜像
            } else {
                setMirror(false)
            }
        }
    }

    private fun showSystemDialog(chatMsg: ChatMsg) {
        // Blank content is ignored. Sub_type 1 stops the push, closes the screen and opens the
        // error screen with the application context. Any other sub_type shows a dialog that cannot
        // be cancelled and stops and closes the screen when confirmed.
        if (chatMsg.msg.content.isNullOrBlank()) {
            return
        }
        if (chatMsg.msg.sub_type == 1) {
            stopPusherAndCamera()
            finish()
            ResponseCodeInterceptor.showErrorActivity(TKApplication.getInstance(), chatMsg.msg.content)
        } else {
            val confirmDialog = ConfirmDialog(this)
            confirmDialog.apply {
                setCancelable(false)
                message(chatMsg.msg.content)
                positiveButton("确定") { dialog, _ ->
                    stopPusherAndCamera()
                    dialog.dismiss()
                    finish()
                }
                show()
            }
        }
    }

    private fun showChatMessageDialog(chatMsg: ChatMsg) {
        ConfirmDialog(this).apply {
            setCancelable(false)
            message(chatMsg.msg.content)
            // For sub_type 0 the push stops at once, while the dialog is still showing, and
            // confirming closes the screen. Any other sub_type is an admin reminder that only
            // closes the dialog.
            if (chatMsg.msg.sub_type == 0) {
                stopPusherAndCamera()
                title("禁播中")
                positiveButton("确定") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            } else {
                title("管理员提醒")
                positiveButton("我知道了", DismissOnClick())
            }
            show()
        }
    }
}
