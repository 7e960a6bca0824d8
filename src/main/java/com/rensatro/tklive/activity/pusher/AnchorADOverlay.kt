/*
 * Places an anchor advertisement card over the container, lets the user drag it, and reports its
 * state through EventBus requests. Anchors arrive through setAnchors or the OnAnchorListener
 * callbacks. showAnchor reuses one card view and turns the anchor's percentage position into pixel
 * translation; the end of a drag turns it back and schedules a delayed handler report of the
 * current anchor. onAnchorsLoaded sends the whole list as JSON instead. A separate smaller card
 * with no click or drag handling is managed by showLeftAd and toggleLeftAd, which remember the
 * last anchor asked for.
 */
package com.rensatro.tklive.activity.pusher

import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.BaseTouchListener
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.fragment.AnchorADFragment
import com.rensatro.tklive.model.Anchor
import com.rensatro.tklive.util.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventPoster
import com.landalin.xlib.http.request.RequestParams
import com.wxbocai.live.R
import org.json.JSONException
import org.json.JSONStringer

class AnchorADOverlay(
    private val container: ViewGroup
) : AnchorADFragment.OnAnchorListener {
    /**
     * Captured once at construction and used for every percentage conversion, in both directions.
     */
    private val screenWidth: Int = ScreenUtils.getScreenWidth()
    private val screenHeight: Int = ScreenUtils.getScreenHeight()
    private val adWidth: Int = DimenUtils.dp2px(96)
    private val adHeight: Int = DimenUtils.dp2px(160)
    /**
     * Any message 0 runs reportPosition on this handler's looper; returning true marks the message
     * handled.
     */
    private val handler = Handler(Handler.Callback {
        reportPosition()
        true
    })
    private var anchors: List<Anchor>? = null
    private var currentAnchor: Anchor? = null
    private var anchorView: View? = null
    private val clickListener = AnchorClickListener()
    private val dragListener = object : BaseTouchListener() {
        override fun onDragEnd(view: View) {
            val anchor = currentAnchor ?: return
            // Stored as a percentage of the screen, e.g. x 540 on a 1080 px wide screen gives left
            // 50.0.
            anchor.left = view.x * 100.0f / screenWidth
            anchor.top = view.y * 100.0f / screenHeight
            // Report the new position only once dragging has settled for 3 s
            if (handler.hasMessages(0)) {
                // Dropping the pending message restarts the countdown, so a burst of drags
                // produces a single report.
                handler.removeMessages(0)
            }
            handler.sendEmptyMessageDelayed(0, 3000)
        }

        override fun onDragStart(view: View) {
            // Keeps the dragged card drawn above its siblings, such as the left card.
            view.bringToFront()
        }

        override fun onDragging(view: View, x: Float, y: Float) {}
    }

    private var leftAdView: View? = null
    private var lastAnchor: Anchor? = null

    fun getAnchors(): List<Anchor>? {
        return anchors
    }

    /**
     * Only forgets the reference without removing the view, so the next showAnchor creates and
     * adds a fresh card.
     */
    fun clearAnchorView() {
        anchorView = null
    }
    
    /**
     * Sends a pending delayed report right away; if nothing is pending, nothing is sent.
     */
    fun flushPendingReport() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0)
            handler.sendEmptyMessage(0)
        }
    }

    /**
     * A null list keeps the previous one. Only the first anchor with is_show is displayed, and if
     * none has it the existing card is left as it is.
     */
    fun setAnchors(list: List<Anchor>?) {
        if (list == null) return
        anchors = list
        for (anchor in list) {
            if (anchor.is_show) {
                showAnchor(anchor)
                break
            }
        }
    }

    fun setAdVisible(visible: Boolean) {
        val view = anchorView ?: return
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * lastAnchor is recorded even when the left card is disabled or the anchor is null, so
     * toggleLeftAd works from the most recent request.
     */
    fun showLeftAd(anchor: Anchor?) {
        lastAnchor = anchor
        if (LiveDataHolder.leftAdDisabled) return
        if (anchor == null) {
            val view = leftAdView
            if (view == null || view.parent == null) return
            container.removeView(view)
            leftAdView = null
            return
        }
        // A new view is built on every call rather than reusing the old one.
        val view = createAnchorItemView(anchor)
        // A card already shown is replaced, not left untracked beside the new one.
        container.removeView(leftAdView)
        leftAdView = view
        container.addView(view)
    }

    /**
     * Does nothing until showLeftAd has been given a non-null anchor. Hiding keeps lastAnchor, so
     * showing again rebuilds the card from it.
     */
    fun toggleLeftAd(visible: Boolean) {
        val anchor = lastAnchor ?: return
        if (visible) {
            showLeftAd(anchor)
        } else {
            val view = leftAdView
            if (view != null) {
                if (view.parent != null) {
                    container.removeView(view)
                }
                leftAdView = null
            }
        }
    }

    /**
     * When sendNow is false the list is ignored entirely. An empty list sends an empty content
     * string instead of "[]".
     */
    override fun onAnchorsLoaded(list: List<Anchor>, sendNow: Boolean) {
        if (sendNow) {
            anchors = list
            val json = if (list.isEmpty()) "" else buildAnchorsJson(list)
            sendLiveAdContent(json)
        }
    }

    override fun onAnchorShowChanged(anchor: Anchor, index: Int) {
        if (anchor.is_show) {
            showAnchor(anchor)
        } else {
            // Clearing currentAnchor means a report fired after this carries null content.
            container.removeView(anchorView)
            anchorView = null
            currentAnchor = null
        }
    }

    override fun onAnchorRemoved(anchor: Anchor) {
        // Only the anchor currently on the card is removed. TextUtils.equals also treats two null
        // ids as equal.
        if (TextUtils.equals(anchor.id, currentAnchor?.id)) {
            container.removeView(anchorView)
            anchorView = null
            currentAnchor = null
        }
    }

    /**
     * The card is pinned to the parent's top-start corner, so the translation set in showAnchor is
     * its pixel offset from the top-left.
     */
    private fun createAnchorView(): View {
        val view = View.inflate(container.context, R.layout.view_anchor_ad, null)
        val params = ConstraintLayout.LayoutParams(adWidth, adHeight)
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        view.layoutParams = params
        view.setOnClickListener(clickListener)
        view.setOnTouchListener(dragListener)
        return view
    }

    /**
     * Produces, for example,
     * [{"id":"a","is_show":true,"top":12.5,"left":40.0},{"id":"b","is_show":false}]; hidden
     * anchors carry only id and is_show.
     */
    private fun buildAnchorsJson(list: List<Anchor>): String {
        var stringer = JSONStringer()
        try {
            stringer.array()
            for (anchor in list) {
                stringer.`object`()
                stringer.key("id").value(anchor.id)
                stringer.key("is_show").value(anchor.is_show)
                if (anchor.is_show) {
                    stringer.key("top").value(anchor.top)
                    stringer.key("left").value(anchor.left)
                }
                stringer.endObject()
            }
            stringer.endArray()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return stringer.toString()
    }

    /**
     * Returns null when no anchor is shown. Otherwise it returns a one-element array with all four
     * fields, whatever is_show is.
     */
    private fun buildCurrentAnchorJson(): String? {
        val anchor = currentAnchor ?: return null
        var stringer = JSONStringer()
        try {
            stringer.array()
            stringer.`object`()
                    .key("is_show").value(anchor.is_show)
                    .key("id").value(anchor.id)
                    .key("top").value(anchor.top)
                    .key("left").value(anchor.left)
            stringer.endObject()
            stringer.endArray()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return stringer.toString()
    }

    /**
     * Reuses the card layout but strips touch and click handling, shrinks it to 72×129 dp, and
     * hides the state and viewer-count labels.
     */
    private fun createAnchorItemView(anchor: Anchor): View {
        val view = createAnchorView()
        view.setOnTouchListener(null)
        view.setOnClickListener(null)
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        params.width = DimenUtils.dp2px(72)
        params.height = DimenUtils.dp2px(129)
        params.leftMargin = DimenUtils.dp2px(10)
        params.topMargin = DimenUtils.dp2px(30)
        // Clearing topToTop leaves topToBottom of the guideline as the only vertical constraint.
        params.topToTop = ConstraintLayout.LayoutParams.UNSET
        params.topToBottom = R.id.guidelineH1
        view.findViewById<View>(R.id.tvState).visibility = View.GONE
        view.findViewById<View>(R.id.tvNum).visibility = View.GONE
        val ivCover = view.findViewById<ImageView>(R.id.ivCover)
        val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val tvFlag = view.findViewById<TextView>(R.id.tvFlag)
        tvName.text = anchor.name
        Glide.with(container).load(anchor.thumb_pic)
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar).into(ivAvatar)
        Glide.with(container).load(anchor.icon)
            .transform(CenterCrop(), RoundedCorners(DimenUtils.dp2px(4))).into(ivCover)
        tvFlag.text = "关注我有福利"
        return view
    }

    /**
     * Puts the card's bottom-right corner 15 dp from the right edge and 200 dp from the bottom.
     * For example, at 1080×1920 px and density 3: x = 1080−288−45 = 747, y = 1920−480−600 = 840.
     */
    private fun computeDefaultPosition(): FloatArray {
        val right = DimenUtils.dp2px(15).toFloat()
        val bottom = DimenUtils.dp2px(200).toFloat()
        return floatArrayOf(screenWidth - adWidth - right, screenHeight - adHeight - bottom)
    }

    /**
     * The same live id is sent under both live_id and video_id, and content may be an empty
     * string.
     */
    private fun sendLiveAdContent(content: String) {
        val map = HashMap<String, String?>()
        map.put("live_id", LiveDataHolder.liveId)
        map.put("video_id", LiveDataHolder.liveId)
        map.put("wid", LiveDataHolder.wid)
        map.put("group_id", LiveDataHolder.groupId)
        map.put("unid", LiveDataHolder.unid)
        map.put("type", "7")
        map.put("content", content)
        val poster: EventPoster = EventBus.request(AppConstants.LIVE_AD_CONTENT)
        poster.setValues(map, RequestParams.DEFAULT)
        poster.post()
    }

    /**
     * Reads currentAnchor when the message fires rather than when it was scheduled, so moves made
     * during the delay are included.
     */
    private fun reportPosition() {
        val map = HashMap<String, String?>()
        map.put("live_id", LiveDataHolder.liveId)
        map.put("wid", LiveDataHolder.wid)
        map.put("group_id", LiveDataHolder.groupId)
        map.put("unid", LiveDataHolder.unid)
        map.put("content", buildCurrentAnchorJson())
        val poster: EventPoster = EventBus.request(AppConstants.LIVE_AD_POSITION)
        poster.setValues(map, RequestParams.DEFAULT)
        poster.post()
    }

    /**
     * Only one anchor card exists at a time; it is created and added only when none is held.
     */
    private fun showAnchor(anchor: Anchor) {
        if (anchorView == null) {
            val view = createAnchorView()
            anchorView = view
            container.addView(view)
        }
        val view = anchorView!!
        val x: Float
        val y: Float
        // Positions are stored as percentages of the screen; -1 means not placed yet
        if (anchor.top == -1.0f && anchor.left == -1.0f) {
            val pos = computeDefaultPosition()
            x = pos[0]
            y = pos[1]
            // The default position is written back into the anchor so later reports and list JSON
            // carry it, e.g. 747 on 1080 px gives left ≈ 69.17.
            anchor.left = x * 100.0f / screenWidth
            anchor.top = y * 100.0f / screenHeight
        } else {
            // For example, left 50.0 on a 1080 px wide screen gives x = 540.
            x = anchor.left / 100.0f * screenWidth
            y = anchor.top / 100.0f * screenHeight
        }
        view.translationX = x
        view.translationY = y
        val ivCover = view.findViewById<ImageView>(R.id.ivCover)
        val tvState = view.findViewById<TextView>(R.id.tvState)
        val tvNum = view.findViewById<TextView>(R.id.tvNum)
        val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val radius = DimenUtils.dp2px(2).toFloat()
        // A live_status other than 1, 2 or 3 leaves tvState's text and background as they were.
        when (anchor.live_status) {
            1 -> {
                tvState.text = "●直播中"
                tvState.background = AppUtils.createRoundRectDrawable(
                        ContextCompat.getColor(container.context, R.color.primary), radius)
            }
            2 -> {
                tvState.text = "未开播"
                tvState.background = AppUtils.createRoundRectDrawable(
                        Color.parseColor("#848689"), radius)
            }
            3 -> {
                tvState.text = "预告"
                tvState.background = AppUtils.createRoundRectDrawable(
                        ContextCompat.getColor(container.context, R.color.green), radius)
            }
        }
        tvName.text = anchor.name
        Glide.with(container).load(anchor.thumb_pic)
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar).into(ivAvatar)
        Glide.with(container).load(anchor.icon)
            .transform(CenterCrop(), RoundedCorners(DimenUtils.dp2px(4))).into(ivCover)
        tvNum.text = "${anchor.popularity}人观看"
        // Drag ends and position reports read currentAnchor, so it must point at the anchor now on
        // the card.
        currentAnchor = anchor
        anchorView = view
    }
}
