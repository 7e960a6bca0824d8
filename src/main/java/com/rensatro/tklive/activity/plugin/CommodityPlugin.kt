/*
 * Shows a floating commodity card over a live room and tracks "explaining" a commodity. On create
 * it fetches the product slide, and if the server marks it shown, the first commodity appears in
 * preview mode with price and tags. An EXPLAIN_EVENT switches the card to explaining mode, stamps
 * the start time in server seconds and posts EXPLAIN_EVENT_POSTER. The end button, or a switch to
 * another commodity, reports the finished span through createExplain, but only after more than 10
 * seconds. State is shared across methods through commodity, startTime, explainView and the static
 * isExplaining flag.
 */
package com.rensatro.tklive.activity.plugin

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.BaseActivity
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.CommodityDialog
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.Commodity
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.http.request.RequestParams
import com.landalin.xlib.plugin.BaseActivityPlugin
import com.wxbocai.live.R

class CommodityPlugin : BaseActivityPlugin(), EventSubscriber {
    /**
     * Server time in whole seconds when the current explanation started; it stays 0 until the
     * first one, so isDurationEnough is then true.
     */
    private var startTime: Long = 0

    /**
     * Inflated once and reused for every commodity until removeExplainView clears it.
     */
    private var explainView: View? = null
    private var commodity: Commodity? = null

    // Ends the explanation only after the minimum duration has passed
    private val endClickListener = View.OnClickListener {
        if (isDurationEnough) {
            showEndDialog()
        } else {
            ToastUtils.showShort("讲解时长不能低于10秒")
        }
    }

    /**
     * Server milliseconds truncated to seconds, e.g. 12_345 ms gives 12.
     */
    private val nowSeconds: Long
        get() = AppUtils.getServerTime() / 1000L

    override fun onCreate(activity: AppCompatActivity) {
        super.onCreate(activity)
        // The subscription is tied to this plugin's lifecycle and is registered before the slide
        // request starts.
        val builder = EventBus.with(AppConstants.EXPLAIN_EVENT)
        builder.bindLifecycle(this)
        builder.register(this)
        loadCommodities()
    }

    private fun loadCommodities() {
        val args = HashMap<String, String>()
        args["wid"] = LiveDataHolder.wid
        args["live_id"] = LiveDataHolder.liveId
        // The cast requires the host activity to be a BaseActivity, which supplies the lifecycle
        // used to drop the request when the activity goes away.
        HttpManager.getInstance().create(Api::class.java).getProductSlide(args)
                .compose((mActivity as BaseActivity).lifecycleProvider.bindToLifecycle())
                .compose(HttpManager.applySchedulers())
                .subscribe(object : ToastResultCallback<ListModel<Commodity>>() {
                    override fun onSuccess(model: ListModel<Commodity>) {
                        // An empty list or is_show false leaves the card hidden.
                        if (!model.list.isEmpty() && model.is_show) {
                            startExplain(model.list[0])
                        }
                    }
                })
    }

    private fun startExplain(commodity: Commodity) {
        // Shows the commodity in preview mode (price, tags, disabled button) without starting the
        // timer or reporting anything.
        isExplaining = false
        this.commodity = commodity
        addExplainView()
        bindExplainView()
    }

    private fun addExplainView() {
        if (explainView == null) {
            explainView = createExplainView()
            // Before going live, the card is shifted up 140dp.
            if (!LiveDataHolder.isLive) {
                explainView!!.translationY = (-DimenUtils.dp(140)).toFloat()
            }
            mActivity.findViewById<ConstraintLayout>(R.id.clContainer).addView(explainView)
        }
    }

    private fun removeExplainView() {
        mActivity.findViewById<ConstraintLayout>(R.id.clContainer).removeView(explainView)
        explainView = null
        // Clearing commodity also makes the next EXPLAIN_EVENT skip the minimum-duration check.
        commodity = null
    }

    private fun bindExplainView() {
        DimenUtils.ifNotNull(explainView, commodity) { view, commodity ->
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val ivCover = view.findViewById<ImageView>(R.id.ivCover)
            val btnEnd = view.findViewById<TextView>(R.id.btnEnd)
            val tagsContainer = view.findViewById<FlexboxLayout>(R.id.tagsContainer)
            // Tags are rebuilt on every bind because the same view is reused across commodities
            // and modes.
            tagsContainer.removeAllViews()
            btnEnd.background = AppUtils.createCornerRadiiDrawable(Color.WHITE, 0f, 0f, DimenUtils.dp(4).toFloat(), DimenUtils.dp(4).toFloat())
            // While explaining, the button is an enabled end control; otherwise it shows the price
            // text and is disabled with no listener.
            if (isExplaining) {
                tagsContainer.addView(createTagView("讲解中"))
                btnEnd.text = "结束讲解"
                btnEnd.setTextColor(ContextCompat.getColor(mActivity, R.color.text_black))
                btnEnd.setOnClickListener(endClickListener)
                btnEnd.gravity = Gravity.CENTER
                btnEnd.isEnabled = true
            } else {
                for (tag in buildTags(commodity)) {
                    tagsContainer.addView(createTagView(tag))
                }
                btnEnd.text = getPriceText(commodity)
                btnEnd.setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
                btnEnd.setOnClickListener(null)
                btnEnd.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                btnEnd.isEnabled = false
            }
            tvName.text = commodity.name
            Glide.with(view).load(commodity.pic).centerCrop().into(ivCover)
        }
    }

    private fun stopExplain() {
        isExplaining = false
        // This must run before removeExplainView, which clears the commodity the report reads.
        reportExplainEnd()
        removeExplainView()
    }

    override fun onEvent(event: EventMessage) {
        if (event.hasTag(AppConstants.EXPLAIN_EVENT)) {
            // The Int value is read before the live check, so it is fetched even when the event is
            // then rejected.
            val forceShow = event.findValue(Int::class.javaObjectType) as Int
            if (!LiveDataHolder.isLive) {
                ToastUtils.showShort("开播后才可讲解")
                return
            }
            val commodity = event.findValue(Commodity::class.java)
            val id = commodity.id
            if (id == this.commodity?.id && isExplaining) {
                ToastUtils.showShort("当前商品正在讲解中")
                return
            }
            // This also blocks switching to a different commodity until the current one has run
            // more than 10 seconds. A preview commodity from loadCommodities passes, because
            // startTime is still 0.
            if (this.commodity != null && !isDurationEnough) {
                ToastUtils.showShort("讲解时长不能低于10秒")
                return
            }
            // The old explanation is reported before commodity and startTime are overwritten,
            // since reportExplainEnd reads both.
            if (this.commodity != null && isExplaining) {
                reportExplainEnd()
            }
            isExplaining = true
            this.commodity = commodity
            addExplainView()
            bindExplainView()

            // The timer is reset only after the previous span has been reported, and
            // sendStartEvent then reads the new commodity.
            startTime = nowSeconds
            sendStartEvent(forceShow)
            ToastUtils.showShort("开始讲解成功")

            // Closes the commodity list dialog, if one is open under the "CommodityDialog" tag,
            // once the explanation has started.
            findEndDialog()?.dismiss()
        }
    }

    /**
     * Used for the end report; its success handling only defers to ToastResultCallback.
     */
    class StartExplainCallback : ToastResultCallback<BaseResult>() {
        override fun onSuccess(result: BaseResult) {
            super.onSuccess(result)
        }
    }

    private fun reportExplainEnd() {
        val args = HashMap<String, String?>()
        args["wid"] = LiveDataHolder.wid
        args["live_id"] = LiveDataHolder.liveId
        // Both timestamps are in server seconds, taken from startTime and nowSeconds.
        args["start_at"] = "$startTime"
        args["end_at"] = "$nowSeconds"
        args["type"] = "${commodity?.product_type}"
        args["product_id"] = commodity?.id
        HttpManager.getInstance().create(Api::class.java).createExplain(args)
                .compose((mActivity as BaseActivity).lifecycleProvider.bindToLifecycle())
                .compose(HttpManager.applySchedulers())
                .subscribe(StartExplainCallback())
    }

    override fun onDestroy() {
        // Reported on destroy only for a running explanation, and only when the 10-second minimum
        // has passed; a commodity restored on create was never explained.
        if (commodity != null && isExplaining && isDurationEnough) {
            reportExplainEnd()
        }
        // The flag is a static companion field, so it is reset here; otherwise it would outlive
        // this plugin.
        isExplaining = false
        super.onDestroy()
    }

    private fun createExplainView(): View {
        // Inflated without a parent, so layout params are set by hand: 92dp wide, pinned
        // bottom-right, 65dp above the bottom and 12dp from the end.
        val view = LayoutInflater.from(mActivity).inflate(R.layout.view_explain_commodity, null)
        val lp = ConstraintLayout.LayoutParams(DimenUtils.dp(92), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        lp.bottomMargin = DimenUtils.dp(65)
        lp.marginEnd = DimenUtils.dp(12)
        view.layoutParams = lp
        return view
    }

    /**
     * Builds a small white-on-primary rounded label for one tag inside the FlexboxLayout.
     */
    private fun createTagView(name: CharSequence): View {
        val view = TextView(mActivity)
        view.setTextColor(Color.WHITE)
        view.textSize = 9f
        view.gravity = Gravity.CENTER
        view.setPadding(DimenUtils.dp(3), 0, DimenUtils.dp(3), 0)
        view.text = name
        view.background = AppUtils.createRoundRectDrawable(ContextCompat.getColor(mActivity, R.color.primary), DimenUtils.dp(4).toFloat())
        val lp = FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT)
        lp.marginEnd = DimenUtils.dp(3)
        lp.bottomMargin = DimenUtils.dp(2)
        view.layoutParams = lp
        return view
    }

    private val isDurationEnough: Boolean
        get() {
            val diff = nowSeconds - startTime
            // The comparison is strict, so exactly 10 seconds is not enough. For example,
            // startTime 100 and now 110 give false, while now 111 gives true.
            return diff > 10
        }

    private fun showEndDialog() {
        ConfirmDialog(mActivity).setTitleText("结束讲解")
                .setMessage("直播结束后，请前往本期回放视频中查看讲解效果")
                .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // stopExplain reports the span and removes the card before the dialog is
                        // dismissed.
                        stopExplain()
                        dialog?.dismiss()
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * Returns the fragment tagged "CommodityDialog" only if it is a CommodityDialog; otherwise it
     * returns null.
     */
    private fun findEndDialog(): CommodityDialog? {
        val fragment = mActivity.supportFragmentManager.findFragmentByTag("CommodityDialog")
        if (fragment is CommodityDialog) {
            return fragment
        }
        return null
    }

    private fun getPriceText(commodity: Commodity): String {
        // The text depends on product_type. Type 2 uses actual_amount, type 3 appends a voucher
        // label to price, and types 6 and 7 depend on pay_type. Type 8 is free when self_type is
        // 0.
        return when (commodity.product_type) {
            2 -> "￥" + commodity.actual_amount
            3 -> commodity.price.toString() + "兑换券"
            // With pay_type 1 and price 5, this gives "￥5"; pay_type 2 gives a fixed label, and
            // any other pay_type shows as free.
            6, 7 -> when (commodity.pay_type) {
                1 -> "￥" + commodity.price
                2 -> "加密"
                else -> "免费"
            }
            8 -> if (commodity.self_type == 0) "免费" else "￥" + commodity.price
            else -> {
                // For other types, the lm_discount name plus sub_name takes priority, then the
                // flash-sale price, then plain price.
                if (commodity.welfares?.lm_discount?.show == true) {
                    return "￥" + commodity.welfares.lm_discount.info?.name + " " + "+" + commodity.welfares.lm_discount.info?.sub_name
                }
                if (commodity.welfares?.sale?.show == true) {
                    return "￥" + commodity.welfares.sale.info?.flash_sale_price
                }
                return "￥" + commodity.price
            }
        }
    }

    private fun buildTags(commodity: Commodity): List<String> {
        val list = ArrayList<String>()
        // These three flags are exclusive in priority order. Only when none is set can the welfare
        // tags stack, in the order collage, sale, md, voucher. The list may be empty.
        if (commodity.is_join_spell) {
            list.add("拼抢团")
        } else if (commodity.is_join_seckil) {
            list.add("秒杀团")
        } else if (commodity.is_drainage) {
            list.add("0元提货")
        } else {
            if (commodity.welfares?.collage?.show == true) {
                list.add("拼团")
            }
            if (commodity.welfares?.sale?.show == true) {
                list.add("秒杀")
            }
            if (commodity.welfares?.md?.show == true) {
                list.add("抢免单")
            }
            if (commodity.welfares?.voucher?.show == true) {
                list.add("消费送")
            }
        }
        return list
    }

    private fun sendStartEvent(forceShow: Int) {
        val params = HashMap<String, String?>()
        params["live_id"] = LiveDataHolder.liveId
        params["wid"] = LiveDataHolder.wid
        params["product_id"] = commodity?.id
        params["type"] = "${commodity?.product_type}"
        // force_show is sent as its decimal string; the raw Int, the commodity and
        // RequestParams.mode also go along as values.
        params["force_show"] = "$forceShow"
        val builder = EventBus.post(AppConstants.EXPLAIN_EVENT_POSTER)
        builder.setValues(params, commodity, forceShow, RequestParams.mode)
        builder.send()
    }

    companion object {
        /**
         * Exposed as a static field, so the flag is shared by every instance of this plugin and
         * can be read from Java without a getter.
         */
        @JvmField
        var isExplaining = false
    }
}
