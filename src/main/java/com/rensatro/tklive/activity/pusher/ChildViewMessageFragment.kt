/*
 * Shows a live room's chat in a RecyclerView and feeds new messages through a background queue.
 * The queue hands them to the main thread at least 600 ms apart, and the list follows the bottom
 * only if the user was already there. On activity creation it fetches earlier messages over HTTP,
 * appends locally built intro, welcome and share hints, drops hidden ones and adds them all at
 * once. A keyboard listener slides the list above the input dialog while it is open and back when
 * the keyboard closes. Taps open a mute confirmation or the music dialog, and a double tap toggles
 * the adapter filter stored in preferences.
 */
package com.rensatro.tklive.activity.pusher

import android.content.Context
import android.graphics.Rect
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.adapter.LiveMessageAdapter
import com.rensatro.tklive.common.ItemClickListener
import com.rensatro.tklive.common.KeyboardVisibilityEvent
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.dialog.InputDialog
import com.rensatro.tklive.dialog.MusicDialog
import com.rensatro.tklive.fragment.BaseFragment
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.ChatMsg
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.LiveInit
import com.rensatro.tklive.util.PrefStore
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONStringer

class ChildViewMessageFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var rvMessage: RecyclerView

    private lateinit var messageAdapter: LiveMessageAdapter

    /**
     * Translation the list had when the keyboard opened, restored when it closes so the list
     * returns to its orientation offset, such as -140dp in portrait.
     */
    private var savedTranslationY = 0f
    /* 是否呼出过键盘 */
    private var inputDialogShown = false

    /* 初始化数据 */
    private lateinit var liveInit: LiveInit

    /**
     * Replaced by each showInputDialog call; its container height decides how far the list moves
     * up.
     */
    private var inputDialog: InputDialog? = null

    /**
     * Built once and reused so that removeItem in updateIntroMessage finds the same instance that
     * was added.
     */
    private var welcomeMsg: ChatMsg? = null

    /* 确定是否运行消息队列 */
    private var queueStarted = false

    /* 消息队列，处理新消息的插入 */
    private val messageQueue: MessageQueue = MessageQueue()

    /**
     * Goes through the queue like any other message, so the hint appears after the queue delay
     * rather than at once; its type -20 is what makes a tap on it open the music dialog.
     */
    private fun addWelcomeMessage() {
        if (welcomeMsg == null) {
            val msg = ChatMsg.createMessage("0", -20)
            msg.msg.content = "观众正在赶来，放个音乐暖暖场吧"
            welcomeMsg = msg
        }
        addMessage(welcomeMsg!!)
    }

    /**
     * 过滤掉不应该显示的消息
     */
    private fun filterVisibleMessages(messages: List<ChatMsg>): List<ChatMsg> {
        // Works on a copy so removals do not disturb the loop over the original list. A message
        // stays only if its type is 1, -10, -20 or 71 and it is not muted; every other type and
        // every muted message falls through to the removal.
        val list = ArrayList(messages)
        for (message in messages) {
            // 只显示指定类型的消息
            when (message.msg.type) {
                1, -10, -20, 71 -> {
                    if (!isMutedMessage(message)) {
                        continue
                    }
                }
            }
            list.remove(message)
        }
        return list
    }

    private fun initMessageList() {
        rvMessage.layoutManager = LinearLayoutManager(requireContext())
        rvMessage.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Adds 4dp of spacing above every item.
                outRect.top = DimenUtils.dp(4)
            }
        })

        messageAdapter = LiveMessageAdapter(requireContext())
        rvMessage.adapter = messageAdapter
        // The filter starts on only when the stored value is 1; the double-tap toggle in
        // messageClickListener writes the same key.
        messageAdapter.setFilterEnabled(1 == PrefStore.getPref("live_msg_size", 0))

        // 禁言
        messageAdapter.setOnItemChildClickListener(childClickListener)

        messageAdapter.setOnItemClickListener(messageClickListener)
    }

    /* 是否是被禁言的人 */
    private fun isMutedMessage(chatMsg: ChatMsg): Boolean {
        // True only for another user's message with can_speak 0 and only_self set; such messages
        // are dropped from both the live queue and the initial batch.
        return !chatMsg.isFromSelf && 0 == chatMsg.can_speak && chatMsg.only_self
    }

    /* 监听键盘状态 */
    private fun listenKeyboardVisibility() {
        KeyboardVisibilityEvent.register(requireActivity())
            .setVisibilityListener(object : KeyboardVisibilityEvent.KeyboardVisibilityListener {
                override fun onKeyboardVisibilityChanged(isVisible: Boolean, height: Int) {
                    // Keyboard changes are ignored while the shared block flag is set or when this
                    // fragment's input dialog is not open, so keyboards from other inputs do not
                    // move the list.
                    if (LiveDataHolder.isKeyboardBlocked) {
                        return
                    }
                    if (!inputDialogShown) {
                        return
                    }
                    if (isVisible) {
                        savedTranslationY = rvMessage.translationY
                        // Positions are measured 100 ms later; the dialog height falls back to
                        // 47dp when the dialog or its container is missing.
                        rvMessage.postDelayed({

                            val location = IntArray(2)
                            rvMessage.getLocationOnScreen(location);

                            // 获取inputDialog的高度
                            val dialogHeight =
                                inputDialog?.getContainer()?.height ?: DimenUtils.dp(47)

                            // 视图底部位置
                            val recyclerBottom: Int = location[1] + rvMessage.height
                            // 底部与可见区域
                            val distanceToBottom: Int = ScreenUtils.getAppScreenHeight() - recyclerBottom

                            // Distance the list bottom must rise to clear keyboard plus dialog.
                            // Example: keyboard 800 px, dialog 141 px, screen 2000 px, list bottom
                            // at 1500 px leaves 500 px below it, so 800 + 141 - 500 = 441 px, and
                            // the target is savedTranslationY - 441 - 10dp.
                            val translateUp = height + dialogHeight - distanceToBottom

                            LogUtils.d(
                                recyclerLocation[1],
                                location[1],
                                translateUp,
                                savedTranslationY
                            )

                            animateRecyclerTranslation((savedTranslationY - translateUp - DimenUtils.dp(10)).toInt())
                            // Keeps the newest message visible after the shift.
                            rvMessage.scrollToPosition(messageAdapter.itemCount - 1)
                        }, 100)
                    } else {
                        // Keyboard closed: slide back, close the dialog and clear the flag, so
                        // later keyboard events are ignored until showInputDialog runs again.
                        animateRecyclerTranslation((savedTranslationY).toInt())
                        inputDialog?.dismiss()
                        inputDialogShown = false
                    }
                }
            })
    }

    private fun loadIntroMessages() {
        val params = LiveDataHolder.getCommonParams()
        // These fields go on top of the shared common map; is_private 2 matches what sendMessage
        // posts.
        params["type"] = "1"
        params["new_id"] = "0"
        params["old_id"] = "0"
        params["is_private"] = "2"
        params["mqtt_device"] = "App"
        HttpManager.getInstance().create(Api::class.java)
            .getBarrage(params)
            .compose(HttpManager.getTransformer())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<ChatMsg>>() {
                override fun onSuccess(result: ListModel<ChatMsg>) {
                    // Local hints are appended after the server list, so they show last, in the
                    // order intro, welcome, share hint; intro and welcome are skipped when blank,
                    // and the share hint is always added.
                    val messages = result.list
                    // 添加类型为1的直播间介绍
                    if (!liveInit.content.isNullOrBlank()) {
                        val intro = ChatMsg.createMessage("0", 1)
                        intro.user_id = "official"
                        intro.name = "直播介绍"
                        intro.msg.content = liveInit.content
                        messages.add(intro)
                    }

                    // 添加类型为1的欢迎语
                    if (!liveInit.welcome.isNullOrBlank()) {
                        val welcome = ChatMsg.createMessage("0", 1)
                        welcome.user_id = "official"
                        welcome.name = "官方提醒"
                        welcome.msg.content = liveInit.welcome
                        messages.add(welcome)
                    }
                    val event = ChatMsg.createMessage("0", -10)
                    event.msg.content = "分享到微信，增加直播间人气"
                    messages.add(event)
                    // This batch bypasses the queue and appears at once, after
                    // filterVisibleMessages has removed hidden types and muted senders.
                    messageAdapter.addAll(filterVisibleMessages(messages))
                    rvMessage.scrollToPosition(messageAdapter.itemCount - 1)
                }
            })
    }

    private fun sendMessage(content: String) {
        // Builds a body such as {"type":1,"content":"hi"}; a JSONException while building is only
        // printed.
        val stringer = JSONStringer()
        try {
            stringer.`object`()
                .key("type").value(1L)
                .key("content").value(content)
                .endObject()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonMsg = stringer.toString()
        val params = LiveDataHolder.getCommonParams()
        params["msg"] = jsonMsg
        params["is_private"] = "2"
        HttpManager.getInstance().create(Api::class.java)
            .addLive(params)
            .compose(HttpManager.getTransformer())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                override fun onFailed(e: Exception) {
                    ToastUtils.showShort("发送失败")
                }

                override fun onSuccess(result: BaseResult) {
                    val imm =
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(rootView.windowToken, 0)
                    inputDialog?.dismiss()
                    ToastUtils.showShort("发送成功")
                }
            })
    }

    /**
     * The result is only reported by a toast through MuteUserCallback; the message list is not
     * changed.
     */
    private fun requestMuteUser(params: MutableMap<String, String?>) {
        HttpManager.getInstance().create(Api::class.java)
            .setCanTalk(params)
            .compose(HttpManager.getTransformer())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(MuteUserCallback())
    }

    private fun adjustLayoutForOrientation(isLandscape: Boolean) {
        // Landscape drops the top constraint and gives the list half the screen height with no
        // offset. Portrait pins its top below guidelineH with height 0, which ConstraintLayout
        // treats as match-constraint, and lifts it by 140dp.
        val params = rvMessage.layoutParams as ConstraintLayout.LayoutParams
        if (isLandscape) {
            // 横屏
            rvMessage.translationY = 0f
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.height = ScreenUtils.getScreenHeight() / 2
            params.topMargin = 0
        } else {
            // 非横屏
            rvMessage.translationY = -SizeUtils.dp2px(140f).toFloat()
            params.height = 0
            params.topMargin = SizeUtils.dp2px(8f)
            params.topToBottom = R.id.guidelineH
        }
        // Assigning the params back makes the view request a new layout.
        rvMessage.layoutParams = params
    }

    private fun showMuteDialog(name: String, userId: String) {
        val message: String? =
            "确定禁言: " + name + "?" + "\n" + "禁言后，Ta可在直播间发消息，但其他用户均看不见Ta发的消息。"

        val dialog = ConfirmDialog(requireContext())
        dialog.setMessage(message)
        dialog.setPositiveButton(
                "确定"
            ) { dialog, which ->
                dialog.dismiss()
                val params = LiveDataHolder.getCommonParams()
                params["set_user_id"] = userId
                // can_speak 0 is the same value isMutedMessage checks on incoming messages.
                params["can_speak"] = "0"
                requestMuteUser(params)
            }
            .setNegativeButton("取消", null).show()
    }


    /* 启动消息队列 */
    private fun startMessageQueue() {
        // Set first so later addMessage calls skip this; start also returns early when its worker
        // is already running.
        queueStarted = true
        messageQueue.start { msg ->
            // 当用户最底部时才自动滚动
            val isCompletedBottom: Boolean = !rvMessage.canScrollVertically(1)
            messageAdapter.addItem(msg)
            if (isCompletedBottom) {
                rvMessage.scrollToPosition(messageAdapter.itemCount - 1)
            }
        }
    }

    /* 开启动画 */
    private fun animateRecyclerTranslation(translateY: Int) {
        ViewCompat.animate(rvMessage)
            .translationY(translateY.toFloat())
            .setDuration(300)
            .start()
    }

    /* 添加消息 */
    fun addMessage(msg: ChatMsg) {
        // Muted messages never enter the queue, and the first message after creation or
        // onDestroyView starts the worker.
        if (isMutedMessage(msg)) {
            return
        }
        if (!queueStarted) {
            startMessageQueue()
        }
        // put blocks the calling thread while 50 messages are already waiting, until the worker
        // takes one.
        messageQueue.enqueue(msg)
    }

    /* 获取消息 */
    fun getMessages(): List<ChatMsg> {
        // Holds only messages that have already left the queue, plus the initial batch.
        return messageAdapter.getItems()
    }

    fun setFilterEnabled(enabled: Boolean) {
        messageAdapter.setFilterEnabled(enabled)
    }

    fun updateIntroMessage(hidden: Boolean) {
        if (!LiveDataHolder.isIntroEnabled) {
            return
        }
        // When hidden is true the warm-up hint is removed, and when it is false the hint is added
        // back. Nothing happens while the intro is disabled.
        if (hidden) {
            welcomeMsg?.let { messageAdapter.removeItem(it) }
        } else {
            addWelcomeMessage()
        }
    }

    fun setLiveInit(liveInit: LiveInit) {
        this.liveInit = liveInit
    }

    fun setRecyclerVisible(visible: Boolean) {
        rvMessage.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun showInputDialog() {
        // Set before the dialog opens so the keyboard listener reacts to this keyboard.
        inputDialogShown = true
        // 获取rvMessage的位置
        rvMessage.getLocationOnScreen(recyclerLocation)
        inputDialog = InputDialog(requireContext())
        inputDialog?.setOnSendClickListener {
            val msg = inputDialog?.getInputText().toString()
            sendMessage(msg)
        }
        inputDialog?.show()
    }

    /**
     * Slides the list back to no offset and adds the warm-up hint unless the shared flag says it
     * was already shown.
     */
    fun resetMessageList() {
        // 复原
        animateRecyclerTranslation(0)
        if (!LiveDataHolder.isWelcomeShown) {
            addWelcomeMessage()
        }
    }

    private class MuteUserCallback : ToastErrorCallback<BaseResult>() {
        /**
         * Reports a successful mute with a toast only.
         */
        override fun onSuccess(result: BaseResult) {
            ToastUtils.showShort("已禁言该用户")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both steps use rvMessage and messageAdapter, which onViewCreated has already set, since
        // onActivityCreated follows it in the fragment lifecycle.
        listenKeyboardVisibility()
        loadIntroMessages()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other orientation values, such as undefined, leave the layout unchanged.
        val orientation = newConfig.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustLayoutForOrientation(true)
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            adjustLayoutForOrientation(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_view_message, container, false)
    }

    override fun onDestroyView() {
        // Stops the worker before the views go away, so no more callbacks are posted to the list;
        // a new view starts it again with the next message.
        messageQueue.stop()
        queueStarted = false
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        rvMessage = view.findViewById<RecyclerView>(R.id.recyclerView)
        initMessageList()
    }

    private val childClickListener = object : LiveMessageAdapter.OnItemChildClickListener {
        override fun onItemChildClick(chatMsg: ChatMsg) {
            // Official hints and the user's own messages cannot be muted, so tapping them does
            // nothing.
            if (TextUtils.equals(
                    chatMsg.user_id,
                    "official"
                ) || TextUtils.equals(chatMsg.user_id, PrefStore.getPref("user_id", ""))
            ) {
                return
            }
            showMuteDialog(chatMsg.name, chatMsg.user_id)
        }
    }

    /**
     * Filled by showInputDialog with the list's screen position when the dialog opens, and logged
     * when the keyboard appears.
     */
    private val recyclerLocation = IntArray(2)

    private val messageClickListener = object : ItemClickListener<ChatMsg?> {
        // Time of the previous tap, or 0 right after a double tap.
        private var lastClickTime: Long = 0

        private fun toggleFilter() {
            messageAdapter.setFilterEnabled(!messageAdapter.isFilterEnabled)
            PrefStore.putPref("live_msg_size", if (messageAdapter.isFilterEnabled) 1 else 0)
        }

        override fun onItemClick(view: View?, data: ChatMsg?, position: Int) {
            var clickTime: Long = System.currentTimeMillis()
            // Two taps within 600 ms toggle the filter; zeroing clickTime stops a third quick tap
            // from counting as another double tap. The first tap of the pair has already gone
            // through showMusicDialog.
            if (clickTime - lastClickTime <= 600) {
                toggleFilter()
                clickTime = 0
            } else {
                showMusicDialog(data)
            }

            lastClickTime = clickTime
        }

        private fun showMusicDialog(data: ChatMsg?) {
            // Only the type -20 warm-up hint opens the music dialog; single taps on other items do
            // nothing.
            if (data != null && data.msg != null && data.msg.type == -20) {
                val dialog = MusicDialog()
                dialog.show(childFragmentManager, "javaClass")
            }
        }
    }

    /**
     * Paces delivery: a single worker thread takes queued messages one by one and posts each to
     * the main thread, where the callback can touch views.
     */
    private class MessageQueue {
        /**
         * Holds at most 50 pending messages.
         */
        private val queue = ArrayBlockingQueue<ChatMsg>(50)
        private var executor: ExecutorService = Executors.newSingleThreadExecutor()
        private val handler = Handler(Looper.getMainLooper())
        private var running: Boolean = false

        /* 添加数据 */
        fun enqueue(msg: ChatMsg) {
            queue.put(msg)
        }

        /* 停止运行 */
        fun stop() {
            running = false
            // shutdownNow interrupts the worker in its sleep or take, which ends the loop through
            // the caught InterruptedException. Messages still waiting stay queued and are
            // delivered after the next start.
            executor.shutdownNow()
        }

        fun start(callback: (ChatMsg) -> Unit) {
            // A second start while running is ignored, so a single worker loop delivers messages.
            if (running) return
            running = true
            // A stopped executor takes no more work, so a restart gets a new one.
            if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
            executor.execute {
                try {
                    while (running) {
                        // 每条消息间隔600毫秒
                        Thread.sleep(600)
                        // take waits until a message is available, so an empty queue idles the
                        // worker without spinning; with a backlog, each message follows the
                        // previous one by at least 600 ms.
                        val msg = queue.take()
                        // Posted to the main looper because the callback changes the RecyclerView
                        // and its adapter.
                        handler.post {
                            callback(msg)
                        }
                    }
                } catch (ignored: InterruptedException) {
                }
            }
        }
    }
}
