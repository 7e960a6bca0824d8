/*
 * Keeps draggable, scalable picture-ad overlays inside a container and reports their layout
 * through EventBus posts. Each view carries its PictureAd in its tag, and position and size are
 * stored on the ad as percentages of screen size, so addAdView and updateAdGeometry convert in
 * opposite directions. When a drag or scale ends, the ad is queued on the handler for three
 * seconds, with its id as the message what, and is also recorded in timeoutAds until it is sent.
 * To announce a changed set of ads, call backupViews before setAds: syncViews compares that
 * snapshot with the current views and posts the whole list only when they differ.
 */
package com.rensatro.tklive.activity.pusher

import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.fragment.PictureADFragment
import com.rensatro.tklive.model.PictureAd
import com.rensatro.tklive.view.DragScaleImageView
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.http.request.RequestParams
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer

class PictureAdHandler(private val viewContainer: ViewGroup) : PictureADFragment.PictureAdCallback {
    private val tag = "PictureADHandler"
    /**
     * Captured once at construction. Width is the base for width, height and left percentages, and
     * height is used only for top.
     */
    private val screenWidth = ScreenUtils.getScreenWidth()
    private val screenHeight = ScreenUtils.getScreenHeight()

    private val views: MutableList<DragScaleImageView> by lazy { mutableListOf() }
    private val pendingViews: MutableList<DragScaleImageView> by lazy { mutableListOf() }
    /**
     * resendTimeoutAds removes entries while iterating. A CopyOnWriteArrayList iterates over a
     * snapshot, so this does not throw ConcurrentModificationException.
     */
    private val timeoutAds: CopyOnWriteArrayList<PictureAd> by lazy { CopyOnWriteArrayList() }
    /**
     * Handler(Callback) binds to the constructing thread's Looper. A message fires when its delay
     * elapses, or at once from resendTimeoutAds, and takes its ad off the pending list before
     * sending it.
     */
    private val handler: Handler = Handler(Handler.Callback {
        val ad = it.obj as PictureAd
        timeoutAds.remove(ad)
        sendAd(ad)
        true
    })

    /**
     * An ad with an empty link shows nothing. With link_type 0 it shows the link, otherwise the
     * goods name.
     */
    private val clickListener = View.OnClickListener {
        val ad = it.tag as PictureAd
        if (!TextUtils.isEmpty(ad.link)) {
            if (ad.link_type == 0) {
                Toast.makeText(viewContainer.context, "当前链接为：" + ad.link, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(viewContainer.context, "当前链接为：" + ad.goods_name, Toast.LENGTH_SHORT).show()
            }
        }
    }

    var adList: List<PictureAd>? = null
        private set

    /**
     * Ending a gesture records the new geometry and restarts the delayed send. Starting one raises
     * the view above its siblings.
     */
    private val dragScaleListener = object : DragScaleImageView.DragScaleListenerAdapter() {
        override fun onScaleEnd(view: DragScaleImageView) {
            Log.d(tag, "Scale End: ${view.x},  ${view.y}")
            val ad = view.tag as PictureAd
            updateAdGeometry(ad, view)
            scheduleTimeout(ad)
        }

        override fun onDragEnd(view: DragScaleImageView) {
            Log.d(tag, "Drag End: ${view.x},  ${view.y}")
            val ad = view.tag as PictureAd
            updateAdGeometry(ad, view)

            scheduleTimeout(ad)
        }

        override fun onDragStart(view: DragScaleImageView) {
            super.onDragStart(view)
            view.bringToFront()
        }

        override fun onScaleStart(view: DragScaleImageView) {
            super.onScaleStart(view)
            view.bringToFront()
        }
    }

    /**
     * Sends one ad as its toString text with type "3". The live id goes under video_id here but
     * under live_id in sendAdList.
     */
    private fun sendAd(ad: PictureAd) {
        val params = HashMap<String, String>()
        params["video_id"] = LiveDataHolder.LIVE_ID
        params["wid"] = LiveDataHolder.WID
        params["group_id"] = LiveDataHolder.GROUP_ID

        params["type"] = "3"
        params["content"] = ad.toString()

        val poster = EventBus.poster(AppConstants.EVENT_SEND_AD_MESSAGE)
        poster.setParams(params, RequestParams.DEFAULT)
        poster.post()
    }

    /**
     * Each ad's toString is reparsed with JSONObject, which throws JSONException if it is not
     * valid JSON; syncViews catches that.
     */
    private fun sendAdList() {
        val stringer = JSONStringer()
        stringer.array()

        val adList = arrayListOf<PictureAd>()
        views.forEach {
            adList.add(it.tag as PictureAd)
        }

        adList.forEach {
            stringer.value(JSONObject(it.toString()))
        }
        stringer.endArray()

        val params = HashMap<String, String>()
        params["live_id"] = LiveDataHolder.LIVE_ID
        params["wid"] = LiveDataHolder.WID
        params["group_id"] = LiveDataHolder.GROUP_ID

        params["list"] = stringer.toString()

        val poster = EventBus.poster(AppConstants.EVENT_UPDATE_AD_LIST)
        poster.setParams(params, RequestParams.DEFAULT)
        poster.post()
    }

    private fun createDragView(): DragScaleImageView {
        val img = DragScaleImageView(viewContainer.context)
        img.isFocusable = true
        img.isClickable = true
        img.setMinScale(0.7f, 0.7f)

        val lp = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        lp.verticalBias = 0.3f
        img.layoutParams = lp
        return img
    }

    /**
     * Restarting the timer means only the last geometry after a pause of 3 s is sent. For example,
     * drags ending at 0 s and 2 s produce a single send at 5 s.
     */
    private fun scheduleTimeout(ad: PictureAd) {
        // 如果已经在待失效列表内，则清除
        if (handler.hasMessages(ad.id)) {
            handler.removeMessages(ad.id)
            timeoutAds.remove(ad)
        }

        // 将id作为消息what发送出去
        val msg = handler.obtainMessage(ad.id)
        msg.obj = ad
        handler.sendMessageDelayed(msg, 3000L)
        // 放到待失效列表里
        timeoutAds.add(ad)
    }

    private fun addAdView(ad: PictureAd): DragScaleImageView {
        val img = createDragView()
        img.setOnDragScaleListener(dragScaleListener)
        img.setOnClickListener(clickListener)

        val lp = img.layoutParams
        // For example, originWidth 20 on a 1080 px screen at scale 1 gives 216 px. Height is also
        // scaled by screen width, so the aspect ratio holds.
        lp.width = (ad.originWidth / 100f * screenWidth * ad.scale).roundToInt()
        lp.height = (ad.originHeight / 100f * screenWidth * ad.scale).roundToInt()
        img.layoutParams = lp

        Glide.with(viewContainer)
            .load(ad.picUrl)
            .fitCenter()
            .into(img)

        // A new ad starts at zero bounds and clears its flag, so a later add uses its stored
        // percentages. showAd reads back the real geometry after layout.
        if (ad.isNewBuild) {
            ad.isNewBuild = false
            img.setInitialBounds(0, 0, 0, 0)
        } else {
            val left = (ad.left / 100f * screenWidth).toInt()
            val top = (ad.top / 100f * screenHeight).toInt()
            val right = left + lp.width
            val bottom = top + lp.height
            img.setInitialBounds(
                left,
                top,
                right,
                bottom
            )
        }
        viewContainer.addView(img)
        // The tag is set here and read by every listener and lookup as a PictureAd.
        img.tag = ad
        views += img
        return img
    }

    /**
     * Matches by id rather than by object identity.
     */
    private fun findViewForAd(ad: PictureAd): DragScaleImageView? {
        views.forEach {
            val a = it.tag as PictureAd
            if (a.id == ad.id) {
                return it
            }
        }
        return null
    }

    /**
     * This is the inverse of addAdView. A 216 px-wide view on a 1080 px screen with originWidth 20
     * gives width 20 and scale 216 / 216 = 1.
     */
    private fun updateAdGeometry(ad: PictureAd, view: DragScaleImageView) {
        ad.width = view.width * 100f / screenWidth
        ad.height = view.height * 100f / screenWidth
        ad.left = view.x * 100f / screenWidth
        ad.top = view.y * 100f / screenHeight
        ad.scale = view.width / (ad.originWidth / 100f * screenWidth)
    }

    /**
     * Views of ids {1,2} against a snapshot of {1,3} count as changed, because id 2 is absent. The
     * snapshot is cleared either way.
     */
    private fun syncViews() {
        // 列表大小变了，所以发生了变化
        var changed = views.size != pendingViews.size
        if (!changed) {
            // 列表大小没变，检查每一项是否还在
            for (view in views) {
                val ad = view.tag as PictureAd
                if (pendingViews.none {
                        val pendingAd = it.tag as PictureAd
                        pendingAd.id == ad.id
                    }
                ) {
                    changed = true
                    break
                }
            }
        }
        pendingViews.clear()
        if (changed) {
            try {
                sendAdList()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The listeners are detached so that a removed view cannot update or resend its ad.
     */
    private fun removeAdView(ad: PictureAd, view: DragScaleImageView) {
        views.remove(view)
        viewContainer.removeView(view)
        // A send still pending from a drag or scale is dropped with the ad.
        handler.removeMessages(ad.id)
        timeoutAds.remove(ad)
        view.setOnDragScaleListener(null)
        view.setOnClickListener(null)
    }

    fun setAdsVisible(visible: Boolean) {
        if (visible) {
            views.forEach {
                it.visibility = View.VISIBLE
            }
        } else {
            views.forEach {
                it.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Only remote lists replace adList, but every call triggers syncViews.
     */
    override fun setAds(ads: List<PictureAd>?, remote: Boolean) {
        if (remote) {
            adList = ads
        }

        syncViews()
    }

    /**
     * Acts as a toggle: an ad without a view is added, and one with a view is removed. post waits
     * for layout, so the measured size is available.
     */
    override fun showAd(cmd: PictureAd, passive: Int) {
        val view = findViewForAd(cmd)
        if (view == null) {
            val img = addAdView(cmd)
            img.post {
                updateAdGeometry(cmd, img)
                if (LiveDataHolder.isAdHidden) {
                    img.visibility = View.INVISIBLE
                }
            }
        } else {
            removeAdView(cmd, view)
        }
    }

    override fun removeAd(cmd: PictureAd) {
        val view = findViewForAd(cmd)
        if (view != null) {
            removeAdView(cmd, view)
        }
    }

    /**
     * Only the bookkeeping lists are emptied. Container children and queued handler messages are
     * left as they are.
     */
    fun clearViews() {
        views.clear()
        timeoutAds.clear()
    }

    /**
     * This snapshot is what syncViews compares against, so call it before setAds.
     */
    fun backupViews() {
        pendingViews.addAll(views)
    }

    /**
     * Queued ads are re-sent immediately through the handler callback, which also removes them
     * from the list. Entries with no queued message are just dropped.
     */
    fun resendTimeoutAds() {
        timeoutAds.forEach {
            if (handler.hasMessages(it.id)) { // 还没超时，取消延时消息并立即发送
                handler.removeMessages(it.id)
                val msg = handler.obtainMessage(it.id)
                msg.obj = it
                handler.sendMessage(msg)
            } else {
                // 已经超时，直接移除
                timeoutAds.remove(it)
            }
        }
    }

    /**
     * Adds a view for each ad with is_show 1, without checking for existing views.
     */
    fun showAds(ads: List<PictureAd>?) {
        ads ?: return
        adList = ads
        ads.forEach {
            if (it.is_show == 1) {
                addAdView(it)
            }
        }
    }
}
