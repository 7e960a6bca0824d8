/*
 * Runs a floating commodity card over a live-stream container and records how long each commodity
 * is explained. The card is shown as a preview from the server's slide list or from chat messages,
 * and becomes an active explanation when an EXPLAIN_EVENT arrives on the event bus. The fields
 * currentCommodity, explainView and explainStartTime, together with the static explaining flag,
 * make up the shared state, and updateExplainView redraws the card from them after each change.
 * Call registerEvents first, which subscribes and loads the first commodity; stopExplain later
 * reports a long-enough explanation, cancels the load and unsubscribes.
 */
package com.rensatro.tklive.activity.pusher

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.bindCommodity
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.CommodityDialog
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.dp
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ChatMsg
import com.rensatro.tklive.model.Commodity
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.http.request.RequestParams
import com.wxbocai.live.R
import io.reactivex.disposables.Disposable
import java.util.HashMap

/**
 * The card is given ConstraintLayout.LayoutParams, so its bottom-right anchoring only takes effect
 * when container is a ConstraintLayout.
 */
class ExplainCommodityPanel(
    private val container: ViewGroup,
    private val fragmentManager: FragmentManager
) : EventSubscriber {
    /**
     * Start of the current or last explanation, in server seconds; showing a preview never changes
     * it, and it stays 0 until the first explanation starts.
     */
    private var explainStartTime: Long = 0
    private var currentCommodity: Commodity? = null
    /**
     * Null while no card is attached; addExplainView creates it on demand and removeExplainView
     * clears it.
     */
    private var explainView: View? = null
    /**
     * Holds the loadCommodities subscription so that stopExplain can cancel it.
     */
    private var disposable: Disposable? = null

    /**
     * 移除讲解卡片并清空当前商品。
     */
    private fun removeExplainView() {
        container.removeView(explainView)
        explainView = null
        currentCommodity = null
    }

    /**
     * 通过事件总线发送当前讲解商品的参数。
     */
    private fun sendExplainEvent(explainType: Int) {
        val hashMap = HashMap<String, Any?>()
        hashMap["live_id"] = LiveDataHolder.liveId
        hashMap["wid"] = LiveDataHolder.wid
        hashMap["product_id"] = currentCommodity?.id
        // With no current commodity, Kotlin's nullable toString puts the string "null" here.
        hashMap["type"] = currentCommodity?.product_type.toString()
        hashMap["force_show"] = explainType.toString()
        val event = EventBus.newEvent(AppConstants.LIVE_EVENT_CHANNEL)
        event.setValues(hashMap, currentCommodity, explainType, RequestParams.DEFAULT)
        event.post()
    }

    /**
     * 根据讲解状态刷新卡片的标签、按钮和商品信息。
     */
    private fun updateExplainView() {
        // The lambda's currentCommodity parameter shadows the field and is used as a non-null
        // Commodity throughout the block.
        bindCommodity(explainView, currentCommodity) { view, currentCommodity ->
            val tvName: TextView = view.findViewById(R.id.tvName)
            val ivCover: ImageView = view.findViewById(R.id.ivCover)
            val btnEnd: TextView = view.findViewById(R.id.btnEnd)
            val tagsContainer: FlexboxLayout = view.findViewById(R.id.tagsContainer)
            // Tags are cleared on every refresh so that repeated updates do not stack duplicates.
            tagsContainer.removeAllViews()
            btnEnd.background = AppUtils.createCornerRadiiDrawable(
                Color.WHITE,
                0f,
                0f,
                dp(4).toFloat(),
                dp(4).toFloat()
            )
            // While explaining, the button is an enabled "end" button; on a preview it shows the
            // price, is disabled and loses its listener, so a preview card cannot end anything.
            if (explaining) {
                tagsContainer.addView(createTagView("讲解中"))
                btnEnd.text = "结束讲解"
                btnEnd.setTextColor(ContextCompat.getColor(container.context, R.color.text_black))
                btnEnd.setOnClickListener(stopClickListener)
                btnEnd.gravity = Gravity.CENTER
                btnEnd.isEnabled = true
            } else {
                buildWelfareTags(currentCommodity).forEach {
                    tagsContainer.addView(createTagView(it))
                }
                btnEnd.text = priceText(currentCommodity)
                btnEnd.setTextColor(ContextCompat.getColor(container.context, R.color.primary))
                btnEnd.setOnClickListener(null)
                btnEnd.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                btnEnd.isEnabled = false
            }
            tvName.text = currentCommodity.name
            Glide.with(view).load(currentCommodity.pic)
                .centerCrop().into(ivCover)
        }
    }

    /**
     * The check is strictly greater than 10 seconds: an explanation started at 1000 s cannot be
     * ended at 1010 s but can at 1011 s.
     */
    private val stopClickListener = View.OnClickListener {
        if (isDurationEnough()) {
            showStopConfirm()
        } else {
            ToastUtils.showShort("讲解时长不能低于10秒")
        }
    }

    /**
     * 弹出结束讲解的确认框。
     */
    private fun showStopConfirm() {
        val confirmDialog = ConfirmDialog(container.context)
            .setTitle("结束讲解")
        confirmDialog.setMessage("直播结束后，请前往本期回放视频中查看讲解效果")
        confirmDialog
            .setPositiveButton(R.string.confirm) { dialog, _ -> finishExplain(); dialog?.dismiss() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * This is the preview path: it sends no event, writes no start time and reports nothing.
     */
    private fun showCommodity(currentCommodity: Commodity) {
        explaining = false
        this.currentCommodity = currentCommodity
        addExplainView()
        updateExplainView()
    }

    /**
     * 动画展示讲解卡片。
     */
    fun animateExplainIn() {
        // Animates the card back to zero offset over 300 ms, undoing the negative translation set
        // by addExplainView or adjustExplainOffset.
        explainView?.let { ViewCompat.animate(it).translationY(0f).setDuration(300).start() }
    }

    /**
     * 显示商品列表弹窗。
     */
    fun showCommodityDialog() {
        CommodityDialog().show(fragmentManager, "CommodityDialog")
    }

    override fun onEvent(message: EventMessage) {
        if (message.isEvent(AppConstants.EXPLAIN_EVENT)) {
            // Values are read from the message by type: first the Int explain type, then the
            // Commodity.
            val explainType = message.getValue(Int::class.javaObjectType) as Int
            if (!LiveDataHolder.isLive) {
                ToastUtils.showShort("开播后才可讲解")
                return
            }
            val currentCommodity = message.getValue(Commodity::class.java)
            // A start is accepted for a different commodity, or for the same one when nothing is
            // being explained; re-sending the commodity already being explained only shows a
            // toast.
            if (currentCommodity.id != this.currentCommodity?.id || !explaining) {
                // The 10-second rule also holds when the current card is only a preview, because
                // explainStartTime still holds the last explanation's start, or 0, which always
                // passes.
                if (this.currentCommodity != null && !isDurationEnough()) {
                    ToastUtils.showShort("讲解时长不能低于10秒")
                } else {
                    // A running explanation is reported before the switch, so its end_at matches
                    // the new one's start.
                    if (this.currentCommodity != null && explaining) {
                        reportExplain()
                    }
                    explaining = true
                    this.currentCommodity = currentCommodity
                    addExplainView()
                    updateExplainView()
                    this.explainStartTime = currentTimeSeconds()
                    sendExplainEvent(explainType)
                    ToastUtils.showShort("开始讲解成功")
                    // If the commodity list dialog is open, it is closed once the explanation
                    // starts.
                    findCommodityDialog()?.dismiss()
                }
            } else {
                ToastUtils.showShort("当前商品正在讲解中")
            }
        }
    }

    /**
     * 未在讲解时，根据讲解商品消息展示或移除卡片。
     */
    fun onChatMessage(msg: ChatMsg) {
        // Chat messages are ignored during an explanation, so a preview can never replace or
        // remove it.
        if (explaining) return

        // A message with cancel set removes the card; otherwise its content is parsed as a
        // Commodity JSON and shown as a preview.
        if (!msg.msg.cancel) {
            val commodity = GsonUtils.fromJson(msg.msg.content, Commodity::class.java)
            showCommodity(commodity)
        } else {
            removeExplainView()
        }
    }

    /**
     * Subscribing before loading means an explanation started while the list is loading is already
     * explaining when onNext runs, so the preview is skipped.
     */
    fun registerEvents() {
        val registration = EventBus.subscribe(AppConstants.EXPLAIN_EVENT)
        registration.bindSubscriber(this)
        registration.register(this)
        loadCommodities()
    }

    /**
     * 判断当前商品讲解时长是否超过10秒。
     */
    private fun isDurationEnough(): Boolean = currentTimeSeconds() - explainStartTime > 10

    /**
     * 停止讲解，按需上报讲解记录并注销事件。
     */
    fun stopExplain() {
        // Leaving the screen reports only a running explanation of at least the minimum length; a
        // shorter one is dropped silently, and a preview card was never explained.
        if (this.currentCommodity != null && explaining && isDurationEnough()) {
            reportExplain()
        }
        // The card is not removed here; only the state flag, the load request and the bus
        // registration are cleared.
        explaining = false
        disposable?.dispose()
        EventBus.getDefault().unregister(AppConstants.EXPLAIN_EVENT)
    }

    /**
     * 调整讲解卡片的纵向偏移。
     */
    fun adjustExplainOffset(isLandscape: Boolean) {
        // A negative translation moves the card up: 100 dp in landscape, 140 dp otherwise;
        // animateExplainIn brings it back to 0.
        explainView?.translationY = -if (isLandscape) dp(100).toFloat() else dp(140).toFloat()
    }

    /**
     * 首次需要时创建讲解卡片并加入容器。
     */
    private fun addExplainView() {
        // The card is created only once; later calls just reuse the attached view.
        if (explainView == null) {
            explainView = inflateExplainView()
            // Before going live, the card starts 140 dp up, the same as the portrait offset.
            if (!LiveDataHolder.isLive) {
                explainView?.translationY = -dp(140).toFloat()
            }
            container.addView(explainView)
        }
    }

    /**
     * 上报本次讲解的起止时间和商品。
     */
    private fun reportExplain() {
        // All values are sent as strings, and the report reads currentCommodity, so it must run
        // before anything clears that field.
        val hashMap = HashMap<String, String?>()
        hashMap["wid"] = LiveDataHolder.wid
        hashMap["live_id"] = LiveDataHolder.liveId
        hashMap["start_at"] = explainStartTime.toString()
        hashMap["end_at"] = currentTimeSeconds().toString()
        hashMap["type"] = currentCommodity?.product_type.toString()
        hashMap["product_id"] = currentCommodity?.id
        // Sent without a callback: a failed report is neither retried nor shown.
        HttpManager.getInstance().createService(Api::class.java).createExplain(hashMap)
            .compose(HttpManager.requestTransformer())
            .subscribe()
    }

    /**
     * 创建商品标签视图。
     */
    private fun createTagView(text: CharSequence): View {
        // Each tag is 9sp white text on a primary-coloured rounded background, spaced 3 dp apart
        // with 2 dp below.
        val textView = TextView(container.context)
        textView.setTextColor(Color.WHITE)
        textView.textSize = 9f
        textView.gravity = Gravity.CENTER
        textView.setPadding(dp(3), 0, dp(3), 0)
        textView.text = text
        textView.background = AppUtils.createRoundRectDrawable(
            ContextCompat.getColor(
                container.context,
                R.color.primary
            ), dp(4).toFloat()
        )
        val params = FlexboxLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.marginEnd = dp(3)
        params.bottomMargin = dp(2)
        textView.layoutParams = params
        return textView
    }

    /**
     * 加载讲解卡片布局并设置其在容器中的位置。
     */
    private fun inflateExplainView(): View {
        // Inflated without a parent, so layout params are set by hand and addExplainView attaches
        // the view.
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.view_explain_commodity, null)
        // The card is 92 dp wide and anchored to the parent's bottom-right, 65 dp from the bottom
        // and 12 dp from the end.
        view.layoutParams = ConstraintLayout.LayoutParams(
            dp(92),
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            bottomMargin = dp(65)
            marginEnd = dp(12)
        }
        return view
    }

    /**
     * 确认结束讲解后上报记录并移除卡片。
     */
    private fun finishExplain() {
        explaining = false
        // Reporting must come before removeExplainView, which sets currentCommodity to null.
        reportExplain()
        removeExplainView()
    }

    /**
     * 查找已显示的商品列表弹窗。
     */
    private fun findCommodityDialog(): CommodityDialog? {
        // The tag matches the one used in showCommodityDialog; any other fragment under that tag
        // gives null.
        val dialog = fragmentManager.findFragmentByTag("CommodityDialog")
        return if (dialog is CommodityDialog) dialog else null
    }

    /**
     * 根据商品福利类型生成标签。
     */
    private fun buildWelfareTags(commodity: Commodity): List<String> {
        // At most one tag is returned, in priority order spell, seckill_group, sale, voucher, md,
        // then is_drainage; the list is empty when none applies.
        val tags = mutableListOf<String>()
        if (commodity.welfares?.spell?.show == true) {
            tags.add("拼抢团")
            return tags
        }

        if (commodity.welfares?.seckill_group?.show == true) {
            tags.add("秒杀团")
            return tags
        }

        if (commodity.welfares?.sale?.show == true) {
            tags.add("秒杀")
            return tags
        }

        if (commodity.welfares?.voucher?.show == true) {
            tags.add("消费送")
            return tags
        }

        if (commodity.welfares?.md?.show == true) {
            tags.add("抢免单")
            return tags
        }

        if (commodity.is_drainage) {
            tags.add("0元提货")
            return tags
        }

        return tags
    }

    /**
     * 当前时间，单位为秒。
     */
    private fun currentTimeSeconds(): Long = AppUtils.getServerTime() / 1000

    /**
     * 根据商品类型和营销字段生成按钮上的价格文案。
     */
    private fun priceText(commodity: Commodity): String {
        // Examples: type 6 with pay_type 2 gives "加密", type 8 with self_type 0 gives "免费", type 3
        // with price 5 gives "5兑换券", and for other types lm_discount comes before the sale price.
        return when (commodity.product_type) {
            6, 7 -> when (commodity.pay_type) {
                1 -> "￥${commodity.price}"
                2 -> "加密"
                else -> "免费"
            }
            8 ->  if (commodity.self_type == 0) "免费" else "￥${commodity.price}"
            2 -> "￥${commodity.actual_amount}"
            3 -> "${commodity.price}兑换券"
            else -> when {
                commodity.welfares?.lm_discount?.show == true -> "￥${commodity.price}"
                commodity.welfares?.sale?.show == true -> "￥${commodity.welfares?.sale?.info?.flash_sale_price}"
                else -> "￥${commodity.price}"
            }
        }
    }

    /**
     * 加载讲解商品，需要展示时显示第一个。
     */
    private fun loadCommodities() {
        val hashMap = HashMap<String, String?>()
        hashMap["wid"] = LiveDataHolder.wid
        hashMap["live_id"] = LiveDataHolder.liveId
        HttpManager.getInstance().createService(Api::class.java).getProductSlide(hashMap)
            .compose(HttpManager.requestTransformer())
            .subscribe(object : ToastResultCallback<ListModel<Commodity>>() {

                // The disposable is stored so that stopExplain can cancel a request still in
                // flight.
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposable = d
                }

                override fun onNext(commodityListModel: ListModel<Commodity>) {
                    // Only the first commodity is shown, and only when the server sets is_show; it
                    // appears as a preview, not as an explanation, so it never replaces a running one.
                    if (!explaining && commodityListModel.list.isNotEmpty() && commodityListModel.`is_show`) {
                        showCommodity(commodityListModel.list[0])
                    }
                }
            })
    }

    /**
     * Static and exposed as a Java field, so every instance and any Java caller share one
     * explaining flag.
     */
    companion object {
        /** 是否正在讲解中。 */
        @JvmField
        var explaining: Boolean = false
    }
}
