/*
 * Runs the bottom strip of the streaming screen. It lets the user pick camera or screen-capture
 * live, opens the rebroadcast settings, announces the start-live tap, and forwards tool-button
 * taps as indexed events over the EventBus. Shared state lives in LiveDataHolder: isScreenLive,
 * isRebroadcasting, isLiveStarted and liveTypeLocked. The show and hide methods read it so that
 * beauty, motion and music stay hidden during screen live or a rebroadcast. Listeners and the
 * first tip are set only through bindLiveInfo, which must run after onCreateView. The info tip
 * shows either a rebroadcast-switch link or a protocol-consent link.
 */
package com.rensatro.tklive.activity.pusher

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.activity.SetBroadcastActivity
import com.rensatro.tklive.common.LinkMovementUtils
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.FragmentLiveViewBottomBinding
import com.rensatro.tklive.dialog.LiveProtocolDialog
import com.rensatro.tklive.model.LiveInit
import com.rensatro.tklive.model.LiveRoom
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.PrefStore
import com.blankj.utilcode.util.ActivityUtils
import com.landalin.xlib.eventbus.EventBus
import com.wxbocai.live.R

/**
 * 推流页面底部显示区域
 */
class ChildViewBottomFragment : Fragment() {

    /**
     * Assigned only in onCreateView, so every public method here throws
     * UninitializedPropertyAccessException if called before the view exists.
     */
    private lateinit var mBinding: FragmentLiveViewBottomBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        mBinding = FragmentLiveViewBottomBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    // 底部按钮点击，按钮序号随事件发送
    private val clickListener = object : SafeClickListener() {
        // The branch is chosen by identity against the binding's views. Tool buttons post
        // EVENT_BOTTOM_BUTTON_CLICK with a fixed index: 0 commodity, 1 beauty, 2 motion (shown as
        // the camera flip), 3 music, 4 more. Subscribers depend on this numbering.
        override fun onSafeClick(v: View) {
            // Tapping the type that is already active returns early, so no duplicate
            // EVENT_LIVE_TYPE_CHANGED is posted.
            if (v == mBinding.tvCheckerVideoLive) {
                if (!LiveDataHolder.isScreenLive)
                    return
                setLiveType(false)
            } else if (v == mBinding.tvCheckerScreenLive) {
                if (LiveDataHolder.isScreenLive)
                    return
                setLiveType(true)
            } else if (v == mBinding.tvCheckerBroadcast) {
                // The flag is set before the activity is started, so it is already true while that
                // screen runs.
                LiveDataHolder.broadcastSettingOpened = true
                ActivityUtils.startActivity(Bundle(), requireActivity(), SetBroadcastActivity::class.java)
            } else if (v == mBinding.tvStartLive) {
                // Posts no value. The tap is only announced here; whatever starts the stream
                // listens for this event.
                EventBus.with(AppConstants.EVENT_START_LIVE_CLICK).post()
            } else if (v == mBinding.btnCommodity) {
                EventBus.with(AppConstants.EVENT_BOTTOM_BUTTON_CLICK).run {
                    setValue(0)
                    post()
                }
            } else if (v == mBinding.btnBeauty) {
                EventBus.with(AppConstants.EVENT_BOTTOM_BUTTON_CLICK).run {
                    setValue(1)
                    post()
                }
            } else if (v == mBinding.btnMotion) {
                EventBus.with(AppConstants.EVENT_BOTTOM_BUTTON_CLICK).run {
                    setValue(2)
                    post()
                }
            } else if (v == mBinding.btnMusic) {
                EventBus.with(AppConstants.EVENT_BOTTOM_BUTTON_CLICK).run {
                    setValue(3)
                    post()
                }
            } else if (v == mBinding.btnMore) {
                EventBus.with(AppConstants.EVENT_BOTTOM_BUTTON_CLICK).run {
                    setValue(4)
                    post()
                }
            }
        }
    }

    /**
     * refreshLiveTypeViews sets the button visibility and selection first. The three chooser views
     * are then tinted through their start compound drawable, which each must have in the layout or
     * the tint call receives null.
     */
    private fun initViews() {
        refreshLiveTypeViews()
        updateInfoTip()
        mBinding.tvCheckerVideoLive.compoundDrawablesRelative[0].let {
            DrawableCompat.setTintList(it, ContextCompat.getColorStateList(requireContext(), R.color.sel_gray_to_white))
        }
        mBinding.tvCheckerScreenLive.compoundDrawablesRelative[0].let {
            DrawableCompat.setTintList(it, ContextCompat.getColorStateList(requireContext(), R.color.sel_gray_to_white))
        }
        mBinding.tvCheckerBroadcast.compoundDrawablesRelative[0].let {
            DrawableCompat.setTintList(it, ContextCompat.getColorStateList(requireContext(), R.color.sel_gray_to_white))
        }

        // Relabels the motion button and swaps its top icon in code, overriding the layout. Its
        // click still posts index 2.
        mBinding.btnMotion.text = "翻转"
        mBinding.btnMotion.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.icon_live_camera, 0, 0)

        mBinding.tvCheckerVideoLive.setOnClickListener(clickListener)
        mBinding.tvCheckerScreenLive.setOnClickListener(clickListener)
        mBinding.tvCheckerBroadcast.setOnClickListener(clickListener)
        mBinding.tvStartLive.setOnClickListener(clickListener)
        mBinding.btnCommodity.setOnClickListener(clickListener)

        mBinding.btnBeauty.setOnClickListener(clickListener)
        mBinding.btnMotion.setOnClickListener(clickListener)
        mBinding.btnMusic.setOnClickListener(clickListener)

        mBinding.btnMore.setOnClickListener(clickListener)
    }

    /**
     * The room name is passed to AppUtils.ellipsize with 6 before being embedded. The clickable
     * span covers only the last five characters, so for a 20-character string it spans [15, 20).
     * Changing the fixed trailing text means changing that 5.
     */
    private fun showSwitchTip() {
        var title = AppUtils.ellipsize(LiveDataHolder.rebroadcastRoomName, 6)
        val spanStr = SpannableString("正在转播“$title”的直播间，切换直播间")
        spanStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                ActivityUtils.startActivity(Bundle(), requireActivity(), SetBroadcastActivity::class.java)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Calling super keeps the default link styling, such as the underline, and then
                // only the colour is replaced.
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#F23024")
            }
        }, spanStr.length - 5, spanStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        mBinding.tvInfoTip.text = spanStr
        mBinding.tvInfoTip.visibility = View.VISIBLE
    }

    /**
     * Precedence is rebroadcast tip, then the protocol tip while the "is_read_protocol" pref is
     * false (its default), otherwise the tip is hidden.
     */
    private fun updateInfoTip() {
        if (LiveDataHolder.isRebroadcasting) {
            showSwitchTip()
        } else {
            val isRead = PrefStore.getPref("is_read_protocol", false)
            if (!isRead)
                showProtocolTip()
            else
                mBinding.tvInfoTip.visibility = View.GONE
        }
        // A ClickableSpan only receives taps when the TextView has a link movement method. It is
        // attached only while the tip is shown and cleared otherwise.
        if (mBinding.tvInfoTip.visibility == View.VISIBLE)
            mBinding.tvInfoTip.movementMethod = LinkMovementUtils.getInstance()
        else
            mBinding.tvInfoTip.movementMethod = null
    }

    /**
     * The span covers the last eight characters, the bracketed agreement title including both
     * brackets. For a hint of length n that is [n-8, n).
     */
    private fun showProtocolTip() {
        val hint = "点击“开始直播”即代表您同意" + "《主播服务协议》"
        val spanStr = SpannableString(hint)
        spanStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                showProtocolDialog()
            }

            // Unlike the switch tip, super is not called, so only the primary colour applies and
            // the underline is explicitly removed.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(requireContext(), R.color.primary)
                ds.isUnderlineText = false
            }
        }, spanStr.length - 8, spanStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        mBinding.tvInfoTip.text = spanStr
        mBinding.tvInfoTip.visibility = View.VISIBLE
    }

    /**
     * 对齐商品按钮
     */
    private fun alignCommodityButton(isHorizontal: Boolean) {
        // The params are mutated in place and then reassigned. Reassigning through setLayoutParams
        // is what requests a new layout.
        val params = mBinding.btnCommodity.layoutParams as ConstraintLayout.LayoutParams
        if (isHorizontal)
            params.leftToLeft = R.id.guidelineV
        else
            params.leftToLeft = ConstraintSet.PARENT_ID
        mBinding.btnCommodity.layoutParams = params
    }

    /**
     * 对齐底部选择区分割线
     */
    private fun setLiveGuideline(isHorizontal: Boolean) {
        if (isHorizontal)
            // On a 1000 px wide strip the guideline sits at 400 px in landscape and at 500 px in
            // portrait.
            mBinding.guidelineV.setGuidelinePercent(0.4f)
        else
            mBinding.guidelineV.setGuidelinePercent(0.5f)
    }

    /**
     * 对齐提示信息
     */
    private fun alignInfoTip(isHorizontal: Boolean) {
        val params = mBinding.tvInfoTip.layoutParams as ConstraintLayout.LayoutParams
        if (isHorizontal)
            params.leftToLeft = R.id.guidelineV
        else
            params.leftToLeft = ConstraintSet.PARENT_ID
        mBinding.tvInfoTip.layoutParams = params
    }

    /**
     * 对齐开启直播提示
     */
    private fun alignStartLive(isHorizontal: Boolean) {
        val params = mBinding.tvStartLive.layoutParams as ConstraintLayout.LayoutParams
        if (isHorizontal)
            params.leftToLeft = R.id.guidelineV
        else
            params.leftToLeft = ConstraintSet.PARENT_ID
        mBinding.tvStartLive.layoutParams = params
    }

    /**
     * Using childFragmentManager ties the dialog to this fragment's lifecycle rather than the
     * activity's.
     */
    private fun showProtocolDialog() {
        val dialog = LiveProtocolDialog()
        dialog.show(childFragmentManager, "javaClass")
    }

    /**
     * 隐藏控制界面
     */
    fun hideControls() {
        // Commodity and more are always hidden. Beauty, motion and music are touched only when
        // they could be visible, because rebroadcast and screen live already keep them GONE.
        mBinding.btnCommodity.visibility = View.GONE
        if (!LiveDataHolder.isRebroadcasting && !LiveDataHolder.isScreenLive) {
            mBinding.btnBeauty.visibility = View.GONE
            mBinding.btnMotion.visibility = View.GONE
            mBinding.btnMusic.visibility = View.GONE
        }
        mBinding.btnMore.visibility = View.GONE

        // INVISIBLE rather than GONE marks the tip as hidden by this method. showControls restores
        // only INVISIBLE, so a tip that updateInfoTip set to GONE stays gone.
        if (mBinding.tvInfoTip.visibility == View.VISIBLE)
            mBinding.tvInfoTip.visibility = View.INVISIBLE

        // Once the live has started, the chooser and the start button are left as they are.
        if (!LiveDataHolder.isLiveStarted) {
            mBinding.groupLiveTypeChecker.visibility = View.GONE
            mBinding.tvStartLive.visibility = View.GONE
        }
    }

    /**
     * 初始化界面
     */
    fun bindLiveInfo(liveInfo: LiveRoom, liveInit: LiveInit) {
        // Runs the one-time view setup through initViews and needs the binding to exist.
        initViews()
    }

    /**
     * 设置直播类型（录屏直播为true）
     */
    fun setLiveType(screenLive: Boolean, refresh: Boolean = false) {
        // The shared flag is written before the event is posted, so subscribers that read
        // LiveDataHolder see the new type. The event value is the refresh argument, false by
        // default.
        LiveDataHolder.isScreenLive = screenLive
        mBinding.tvCheckerScreenLive.isSelected = screenLive
        mBinding.tvCheckerVideoLive.isSelected = !screenLive
        if (screenLive) {
            mBinding.tvStartLive.text = "开始录屏直播"
            mBinding.btnBeauty.visibility = View.GONE
            mBinding.btnMotion.visibility = View.GONE
            mBinding.btnMusic.visibility = View.GONE
        } else {
            mBinding.tvStartLive.text = "开始视频直播"
            mBinding.btnBeauty.visibility = View.VISIBLE
            mBinding.btnMotion.visibility = View.VISIBLE
            mBinding.btnMusic.visibility = View.VISIBLE
        }

        EventBus.with(AppConstants.EVENT_LIVE_TYPE_CHANGED).run {
            setValue(refresh)
            post()
        }
    }

    /**
     * 刷新直播类型界面
     */
    fun refreshLiveTypeViews() {
        // During a rebroadcast the type chooser is hidden and both options are deselected.
        // Otherwise video is selected and the label is reset to the video text.
        if (LiveDataHolder.isRebroadcasting) {
            mBinding.btnBeauty.visibility = View.GONE
            mBinding.btnMotion.visibility = View.GONE
            mBinding.btnMusic.visibility = View.GONE
            mBinding.tvStartLive.text = "停止转播"
            mBinding.groupLiveTypeChecker.visibility = View.GONE
            mBinding.tvCheckerScreenLive.isSelected = false
            mBinding.tvCheckerVideoLive.isSelected = false
        } else {
            mBinding.btnBeauty.visibility = View.VISIBLE
            mBinding.btnMotion.visibility = View.VISIBLE
            mBinding.btnMusic.visibility = View.VISIBLE
            mBinding.tvStartLive.text = "开始视频直播"
            mBinding.groupLiveTypeChecker.visibility = View.VISIBLE
            mBinding.tvCheckerVideoLive.isSelected = true
        }
        // Called last so the tip reflects the rebroadcast state set above.
        updateInfoTip()
    }

    /**
     * 显示控制界面
     */
    fun showControls() {
        // This undoes hideControls, with one extra guard: the chooser comes back only while the
        // live type is not locked, although hideControls hides it regardless.
        mBinding.btnCommodity.visibility = View.VISIBLE
        if (!LiveDataHolder.isRebroadcasting && !LiveDataHolder.isScreenLive) {
            mBinding.btnBeauty.visibility = View.VISIBLE
            mBinding.btnMotion.visibility = View.VISIBLE
            mBinding.btnMusic.visibility = View.VISIBLE
        }
        mBinding.btnMore.visibility = View.VISIBLE
        if (mBinding.tvInfoTip.visibility == View.INVISIBLE)
            mBinding.tvInfoTip.visibility = View.VISIBLE
        if (!LiveDataHolder.isLiveStarted) {
            mBinding.tvStartLive.visibility = View.VISIBLE
            if (!LiveDataHolder.liveTypeLocked) {
                mBinding.groupLiveTypeChecker.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 显示“开始直播”
     */
    fun showStartLive() {
        // All three are forced visible without consulting LiveDataHolder, unlike showControls.
        mBinding.tvStartLive.visibility = View.VISIBLE
        mBinding.tvInfoTip.visibility = View.VISIBLE
        mBinding.groupLiveTypeChecker.visibility = View.VISIBLE
    }

    /**
     * 隐藏“开始直播”
     */
    fun hideStartLive() {
        mBinding.tvStartLive.visibility = View.GONE
        // GONE here means a later showControls will not bring the tip back, since it restores only
        // INVISIBLE.
        mBinding.tvInfoTip.visibility = View.GONE
        mBinding.groupLiveTypeChecker.visibility = View.GONE
    }

    /**
     * 横竖屏切换
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // In landscape the chooser is hidden, and the tip, start button and commodity button are
        // anchored to the guideline at 40% width. In portrait they are anchored to the parent, and
        // the guideline is at 50%; the chooser comes back only before the live starts, outside a
        // rebroadcast and with the live type not locked. Any other orientation value leaves the
        // layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            mBinding.groupLiveTypeChecker.visibility = View.GONE
            setLiveGuideline(true)
            alignInfoTip(true)
            alignStartLive(true)
            alignCommodityButton(true)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            if (!LiveDataHolder.isLiveStarted && !LiveDataHolder.isRebroadcasting && !LiveDataHolder.liveTypeLocked) {
                mBinding.groupLiveTypeChecker.visibility = View.VISIBLE
            }
            setLiveGuideline(false)
            alignInfoTip(false)
            alignStartLive(false)
            alignCommodityButton(false)
        }
    }
}
