/*
 * Shows the summary screen at the end of a live session, built from the LiveResult passed in the
 * intent. Tapping the hide button posts an "HTTP_ChangeVideoState" event on the EventBus, where a
 * processor registered in onCreate sends the "live/live-changeVideoState" request. The result
 * comes back through onEvent and applyVideoState, which flip the hidden flag and relabel the
 * button. The other buttons go home or open a statistics web page, and the back key goes home too.
 */
package com.rensatro.tklive.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.web.CommonWebActivity
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.ActivityLiveEndBinding
import com.rensatro.tklive.model.LiveResult
import com.bumptech.glide.Glide
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.request.RequestConfig
import com.rensatro.tklive.model.BaseResult
import com.wxbocai.live.R

class LiveEndActivity : BaseActivity(), EventSubscriber {

    /**
     * Whether the replay is currently hidden. It starts false and changes only after a
     * state-change event succeeds, never on the click itself.
     */
    private var hidden = false
    private lateinit var mBinding: ActivityLiveEndBinding
    private lateinit var mLiveResult: LiveResult
    override fun getRootView(): View {
        return mBinding.root
    }

    override fun initBinding() {
        mBinding = ActivityLiveEndBinding.inflate(layoutInflater)
    }

    fun onClick(v: View) {
        when (v) {
            mBinding.btnHome -> {
                val intent = Intent(this, HomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
            // The status sent is the opposite of the current state: while shown (hidden = false)
            // it sends "0", and applyVideoState then reads "0" back as hidden.
            mBinding.btnHide -> {
                val map = HashMap<String, String>()
                // A null liveId is sent as an empty string, because the map holds only non-null
                // values.
                map["id"] = mLiveResult.liveId ?: ""
                map["status"] = if (hidden) "1" else "0"
                EventBus.poster("HTTP_ChangeVideoState").setValues(map).post()
            }
            mBinding.btnStatistics -> {
                CommonWebActivity.start(
                    this,
                    mLiveResult.census_url,
                    LiveDataHolder.userId,
                    LiveDataHolder.token,
                    LiveDataHolder.liveId,
                    LiveDataHolder.roomId
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the click listeners below, since onClick reads mLiveResult. The
        // cast fails if the "Live_Result" extra is missing.
        mLiveResult = intent.getSerializableExtra("Live_Result") as LiveResult
        // Registering before any click makes sure the processor exists when btnHide posts.
        EventBus.register("HTTP_ChangeVideoState").addProcessor(RequestConfig("live/live-changeVideoState", BaseResult::class.java))
            .bindLifecycle(this).subscribe(this)
        if (!mLiveResult.showStatistics) {
            // The parent of each value view is hidden, so the whole row goes, label included.
            mBinding.tvGiftValue.parent.run { this as View }.visibility = View.GONE
            mBinding.tvOrderValue.parent.run { this as View }.visibility = View.GONE
            mBinding.line.root.visibility = View.GONE
        }
        mBinding.btnHome.setOnClickListener(FunctionClickListener(::onClick))
        mBinding.btnHide.setOnClickListener(FunctionClickListener(::onClick))
        mBinding.btnStatistics.setOnClickListener(FunctionClickListener(::onClick))
        mBinding.tvLiveDuration.text = "直播时长: " + mLiveResult.time_str
        mBinding.tvNumber.text = mLiveResult.play_num
        mBinding.tvAddAttention.text = mLiveResult.new_concerns
        mBinding.tvGiftValue.text = mLiveResult.new_gifts
        mBinding.tvOrderValue.text = mLiveResult.new_order
        Glide.with(this)
            .load(mLiveResult.head_url)
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar)
            .circleCrop().into(mBinding.ivAvatar)

        if (mLiveResult.open_record) {
            mBinding.tvInfo.text = "回放将在20分钟后自动生成"
        }
    }

    // The back key acts like the home button
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routing through the click handler reuses its CLEAR_TOP navigation to HomeActivity
            // and its finish().
            mBinding.btnHome.performClick()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onEvent(event: EventMessage) {
        if (event.matches("HTTP_ChangeVideoState")) {
            // applyVideoState runs inside DimenUtils.handleEvent's callback, not unconditionally.
            DimenUtils.handleEvent(event) { applyVideoState(event) }
        }
    }

    private fun applyVideoState(event: EventMessage) {
        // Only "status" is read. Example: status "0" sets hidden = true and shows tvStateHide,
        // while any other value, or a missing one, shows the replay.
        val map = event.getValue(0) as HashMap<String, String>
        hidden = TextUtils.equals(map["status"], "0")
        if (hidden) {
            mBinding.tvStateHide.visibility = View.VISIBLE
            mBinding.btnHide.text = "显示回放视频"
        } else {
            mBinding.tvStateHide.visibility = View.GONE
            mBinding.btnHide.text = "隐藏回放视频"
        }
    }
}
