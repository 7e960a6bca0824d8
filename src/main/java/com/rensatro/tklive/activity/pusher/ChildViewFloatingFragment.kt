/*
 * Holds the pusher-side overlay views and passes calls on to handlers built over its root view: a
 * streamer overlay, the picture, commodity and anchor ad handlers, an explain-commodity panel, a
 * music panel and a red-envelope badge. The parent must call setLiveInit before onActivityCreated,
 * because that step gives the ad handlers their parts of LiveInit. Handlers are created in
 * onViewCreated, and their views are released in onDestroyView. Event-bus messages tagged
 * LiveADPlugin open the ad category dialog on a given tab, while the dismiss and visibility events
 * close that dialog or toggle the ads. Landscape hides the ads and portrait shows them again.
 */
package com.rensatro.tklive.activity.pusher

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.dialog.LiveADCategoryDialog
import com.rensatro.tklive.dialog.RedEnvelopeRecordDialog
import com.rensatro.tklive.fragment.StreamerFragment
import com.rensatro.tklive.model.Anchor
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.ChatMsg
import com.rensatro.tklive.model.LiveInit
import com.rensatro.tklive.util.AppUtils
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.request.RequestConfig
import com.tencent.liteav.audio.TXAudioEffectManager
import com.wxbocai.live.R

/**
 * 直播子视图 - 悬浮 Overlay 控制器。
 * 汇总直播间的广告、商品讲解、音乐面板、红包入口等悬浮元素，
 * 负责这些模块的创建、事件分发与生命周期管理。
 */
class ChildViewFloatingFragment : Fragment(), EventSubscriber {

    private lateinit var streamerAdHandler: StreamerOverlay
    private lateinit var pictureAdHandler: PictureAdHandler
    private lateinit var commodityAdHandler: CommodityAdOverlay
    private lateinit var redEnvelopeCount: TextView
    private lateinit var redEnvelopeFlag: ImageView
    private lateinit var anchorAdHandler: AnchorADOverlay
    private lateinit var commodityDisplayHandler: ExplainCommodityPanel
    private lateinit var musicDisplayHandler: MusicPanel
    private lateinit var liveInit: LiveInit

    /**
     * Looks the dialog up by the same simple-name tag used when showing it, so a dialog the
     * fragment manager restored is found too; returns null when nothing is attached under that tag
     * or the fragment there is another type.
     */
    private fun findCategoryDialog(): LiveADCategoryDialog? {
        val tag = LiveADCategoryDialog::class.java.simpleName
        return childFragmentManager.findFragmentByTag(tag) as? LiveADCategoryDialog
    }

    /**
     * Keeps at most one category dialog: a request while one is attached is ignored. The dialog
     * gets the current streamer style, or 0 when no streamer is bound, plus the three ad lists and
     * the handlers themselves, so its edits act on the overlay directly.
     */
    private fun showAdCategoryDialog(tab: Int) {
        if (findCategoryDialog() != null) {
            return
        }
        val dialog = LiveADCategoryDialog()
        val styling = streamerAdHandler.getStreamer()?.style ?: 0
        val pictureList = pictureAdHandler.adList
        val commodityList = commodityAdHandler.getCommodities()
        val anchorList = anchorAdHandler.getAnchors()
        dialog.setData(styling, pictureList, commodityList, anchorList)
        dialog.setStreamerStyleChangedListener(streamerStyleListener)
        dialog.setPictureAdHandler(pictureAdHandler)
        dialog.setCommodityAdHandler(commodityAdHandler)
        dialog.setAnchorAdHandler(anchorAdHandler)
        // The tab is passed through unchanged; showAllAdCategories passes -1.
        dialog.setSelectedTab(tab)
        dialog.show(childFragmentManager, LiveADCategoryDialog::class.java.simpleName)
        pictureAdHandler.backupViews()
    }

    fun showCommodityMessage(msg: ChatMsg) {
        commodityDisplayHandler.onChatMessage(msg)
    }

    fun onLivePaused() {
        musicDisplayHandler.pause()
    }

    fun onLiveResumed() {
        musicDisplayHandler.resume()
    }

    fun setAudioEffectManager(manager: TXAudioEffectManager?) {
        musicDisplayHandler.setAudioEffectManager(manager)
    }

    /**
     * The music panel takes a hidden flag, so the enabled value is inverted.
     */
    fun setMusicEnabled(enabled: Boolean) {
        musicDisplayHandler.setHiddenState(!enabled)
    }

    fun setLiveInit(liveInit: LiveInit) {
        this.liveInit = liveInit
    }

    /**
     * One flag drives all four ad handlers; it is also set by orientation changes and by
     * EVENT_AD_VISIBILITY_CHANGED.
     */
    fun setAdsEnabled(enabled: Boolean) {
        streamerAdHandler.setVisible(enabled)
        pictureAdHandler.setAdsVisible(enabled)
        commodityAdHandler.setLayoutVisible(enabled)
        anchorAdHandler.setAdVisible(enabled)
    }

    fun setAnchor(anchor: Anchor?) {
        anchorAdHandler.showLeftAd(anchor)
    }

    fun showAllAdCategories() {
        showAdCategoryDialog(-1)
    }

    fun showCommodityDisplay() {
        commodityDisplayHandler.showCommodityDialog()
    }

    fun animateExplainIn() {
        commodityDisplayHandler.animateExplainIn()
    }

    /**
     * Badge rules: a count of 0 or below hides both the flag and the number; exactly 1 shows only
     * the flag; 2 or more shows the flag with the number, so red_paper_num 3 shows "3".
     */
    fun updateRedEnvelope(msg: ChatMsg) {
        val packetCount = msg.msg.red_paper_num
        if (packetCount > 0) {
            redEnvelopeFlag.visibility = View.VISIBLE
            if (packetCount > 1) {
                redEnvelopeCount.text = packetCount.toString()
                redEnvelopeCount.visibility = View.VISIBLE
            } else {
                redEnvelopeCount.visibility = View.GONE
            }
        } else {
            redEnvelopeFlag.visibility = View.GONE
            redEnvelopeCount.visibility = View.GONE
        }
    }

    /**
     * Reads the lateinit liveInit, which throws if setLiveInit was not called first. The handlers
     * already exist here because onViewCreated runs before this callback. union_live goes to the
     * left anchor slot through setAnchor.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        streamerAdHandler.bind(liveInit.streamer)
        pictureAdHandler.showAds(liveInit.define?.list)
        commodityAdHandler.setup(liveInit.products, liveInit.products_position)
        anchorAdHandler.setAnchors(liveInit.live)
        setAnchor(liveInit.union_live)
    }

    /**
     * Reached only when the host activity handles configuration changes itself. Orientations other
     * than landscape and portrait leave the overlay as it is. Landscape hides the ads and the left
     * anchor ad and moves the explain and music panels; portrait undoes each of those steps.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                setAdsEnabled(false)
                anchorAdHandler.toggleLeftAd(false)
                commodityDisplayHandler.adjustExplainOffset(true)
                musicDisplayHandler.restorePosition(true)
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                setAdsEnabled(true)
                anchorAdHandler.toggleLeftAd(true)
                commodityDisplayHandler.adjustExplainOffset(false)
                musicDisplayHandler.restorePosition(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The four auxiliary request events get a RequestConfig; every subscription is
        // lifecycle-bound, so it is taken off when this fragment is destroyed.
        EventBus.obtain(AppConstants.EVENT_LIVE_AUXILIARY_FUNC).apply {
            setRequestConfig(RequestConfig<BaseResult>("live/live-auxiliaryFunc", BaseResult::class.java))
            bindLifecycle(this@ChildViewFloatingFragment)
            register(this@ChildViewFloatingFragment)
        }
        EventBus.obtain(AppConstants.EVENT_LIVE_AUXILIARY_DEFINE).apply {
            setRequestConfig(RequestConfig<BaseResult>("live/live-AuxiliaryDefine", BaseResult::class.java))
            bindLifecycle(this@ChildViewFloatingFragment)
            register(this@ChildViewFloatingFragment)
        }
        EventBus.obtain(AppConstants.EVENT_LIVE_AUX_PRO_POSITION).apply {
            setRequestConfig(RequestConfig<BaseResult>("live/live-auxProPosition", BaseResult::class.java))
            bindLifecycle(this@ChildViewFloatingFragment)
            register(this@ChildViewFloatingFragment)
        }
        EventBus.obtain(AppConstants.EVENT_LIVE_AUX_LIVE_POSITION).apply {
            setRequestConfig(RequestConfig<BaseResult>("live/live-auxLivePosition", BaseResult::class.java))
            bindLifecycle(this@ChildViewFloatingFragment)
            register(this@ChildViewFloatingFragment)
        }
        // This channel is obtained by tag rather than by event id, which is why onEvent tests
        // isTag before isEvent.
        EventBus.obtainByTag("LiveADPlugin").apply { bindLifecycle(this@ChildViewFloatingFragment);register(this@ChildViewFloatingFragment) }
        EventBus.obtain(AppConstants.EVENT_DISMISS_AD_DIALOG).apply { bindLifecycle(this@ChildViewFloatingFragment);register(this@ChildViewFloatingFragment) }
        EventBus.obtain(AppConstants.EVENT_AD_VISIBILITY_CHANGED).apply { bindLifecycle(this@ChildViewFloatingFragment);register(this@ChildViewFloatingFragment) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_view_floating, container, false)
    }

    /**
     * Releases the handler views and stops the explain and music panels before the view hierarchy
     * is torn down. The lateinit handlers stay assigned until the next onViewCreated replaces
     * them.
     */
    override fun onDestroyView() {
        pictureAdHandler.clearViews()
        commodityAdHandler.resetLayout()
        anchorAdHandler.clearAnchorView()
        commodityDisplayHandler.stopExplain()
        musicDisplayHandler.release()
        super.onDestroyView()
    }

    /**
     * Runs on every pause, so each handler's pending layout message, timed-out ads or reports are
     * sent before the fragment may stop.
     */
    override fun onPause() {
        super.onPause()
        streamerAdHandler.resendLayoutMessage()
        pictureAdHandler.resendTimeoutAds()
        commodityAdHandler.flushPendingReport()
        anchorAdHandler.flushPendingReport()
    }

    /**
     * Every handler is created here, so public methods called before this point throw on the
     * uninitialized lateinit fields. The root view must be a ViewGroup, or the cast below throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        redEnvelopeCount = view.findViewById(R.id.tvRedEnvelopeCount)
        // Rounded background for the count badge; the 10 dp corner radius is converted to pixels
        // before the drawable is built.
        val drawable = AppUtils.createRoundRectDrawable(Color.parseColor("#ffea00"), DimenUtils.dpToPx(10).toFloat())
        redEnvelopeCount.background = drawable
        redEnvelopeFlag = view.findViewById(R.id.ivRedEnvelopeFlag)
        redEnvelopeFlag.setOnClickListener(redEnvelopeClickListener)
        streamerAdHandler = StreamerOverlay(childFragmentManager, view)
        pictureAdHandler = PictureAdHandler(view as ViewGroup)
        commodityAdHandler = CommodityAdOverlay(view)
        anchorAdHandler = AnchorADOverlay(view)
        commodityDisplayHandler = ExplainCommodityPanel(view, childFragmentManager)
        // The explain panel subscribes to its own events here, once for each view creation.
        commodityDisplayHandler.registerEvents()
        musicDisplayHandler = MusicPanel(view)
    }

    /**
     * The payload of a LiveADPlugin message must be an Int tab key, or the cast throws.
     */
    override fun onEvent(event: EventMessage) {
        if (event.isTag("LiveADPlugin")) {
            val tabKey = event.getTypedValue(Int::class.javaObjectType) as Int
            showAdCategoryDialog(tabKey)
        } else {
            if (event.isEvent(AppConstants.EVENT_DISMISS_AD_DIALOG)) {
                val dialog = findCategoryDialog()
                if (dialog != null && dialog.isAdded) {
                    // dismissAllowingStateLoss lets the dismiss go through even after the state
                    // has been saved, for example when the event arrives while the fragment is
                    // paused.
                    dialog.dismissAllowingStateLoss()
                }
            } else if (event.isEvent(AppConstants.EVENT_AD_VISIBILITY_CHANGED)) {
                // The first value must be an Int: 0 enables the ads, and any other number disables
                // them.
                val visible = event.getValue(0) as Int
                setAdsEnabled(visible == 0)
            }
        }
    }

    /**
     * A non-zero style closes any open category dialog before the overlay switches; style 0 leaves
     * the dialog open.
     */
    private val streamerStyleListener = object : StreamerFragment.StyleChangedListener {
        override fun onStyleChanged(style: Int) {
            if (style != 0) {
                val dialog = findCategoryDialog()
                dialog?.dismiss()
            }
            streamerAdHandler.setStyle(style)
        }
    }

    /**
     * The identity check limits the dialog to the flag view, the only view this listener is set on
     * here.
     */
    private val redEnvelopeClickListener = object : SafeClickListener() {
        override fun onSafeClick(view: View) {
            if (view === redEnvelopeFlag) {
                val dialog = RedEnvelopeRecordDialog()
                dialog.show(childFragmentManager, "RedEnvelopeRecordDialog")
            }
        }
    }

}
