/*
 * Shows a paged list of rooms that the current live room can relay, and lets the user start or
 * stop relaying one of them. The list is fetched through the event bus: onCreate registers a
 * processor for the list request and posts the first request, and load-more and the error view's
 * retry post the same event with the shared requestParams map. onEvent merges each result into the
 * adapter and writes the returned offset back into that map for the next page. Starting or
 * stopping a relay calls the API directly, updates LiveDataHolder's transmitting flag and anchor,
 * posts a relay-action event and redraws the affected row.
 */
package com.rensatro.tklive.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.TransLive
import com.rensatro.tklive.util.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.http.request.RequestConfig
import com.landalin.xlib.http.request.RequestParams
import com.landalin.xlib.toolbar.ToolbarConfig
import com.wxbocai.live.R

class SetBroadcastActivity : BaseActivity(), EventSubscriber {
    /**
     * Shared arguments for every list request; "offset" starts at "0" and is overwritten after
     * each successful page with the offset the response reports.
     */
    private val requestParams = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // Restoring LiveDataHolder before its IDs are copied into requestParams lets a recreated
        // activity request the list for the same room.
        LiveDataHolder.restoreState(savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = TransLiveAdapter()
        recyclerView.adapter = mAdapter
        mAdapter.setOnItemChildClickListener(itemChildClickListener)
        // Load-more posts the list event with the same map plus CONDITION_LOAD_MORE, so the
        // request carries the offset stored by the last successful load.
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            val event = EventBus.newEvent(AppConstants.EVENT_TRANS_LIST)
            event.setArgs(requestParams, RequestParams.CONDITION_LOAD_MORE)
            event.post()
        }

        requestParams["live_id"] = LiveDataHolder.LIVE_ID
        requestParams["wid"] = LiveDataHolder.WID
        requestParams["group_id"] = LiveDataHolder.GROUP_ID
        requestParams["offset"] = 0.toString()
        // The processor and the subscription are set up before the first request is posted below,
        // so its result reaches onEvent; bindLifecycle ties the registration to this activity.
        val eventRegistration = EventBus.register(AppConstants.EVENT_TRANS_LIST)
        eventRegistration.addProcessor(RequestConfig<ListModel<TransLive>>(
                "community/liveClass-transList", object : TypeToken<ListModel<TransLive>>() {}.type
        ))
        eventRegistration.bindLifecycle(this)
        eventRegistration.subscribe(this)
        val event = EventBus.newEvent(AppConstants.EVENT_TRANS_LIST)
        event.setArgs(requestParams)
        event.post()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LiveDataHolder.saveState(outState)
    }

    override fun onEvent(event: EventMessage) {
        if (event.isEvent(AppConstants.EVENT_TRANS_LIST)) {
            DimenUtils.handleLoadResult(event, {
                // The raw response may carry an "ongoing" room; it is parsed separately, flagged
                // isTrans and inserted at index 0 of this page's list so it shows first with a
                // stop button.
                val ongoing = event.findValue(JsonObject::class.java)
                        .get("ongoing")
                var ongoingTransLive: TransLive? = null
                ongoing?.let {
                    val live = GsonUtils.getGson().fromJson(ongoing, TransLive::class.java)
                    live.isTrans = true
                    ongoingTransLive = live
                }
                val model: ListModel<TransLive> = event.findProcessedValue<ListModel<TransLive>>(object : TypeToken<ListModel<TransLive>>() {}.type)
                ongoingTransLive?.let { model.list.add(0, ongoingTransLive!!) }
                // An empty result shows the no-data view and returns before the load-more state or
                // the stored offset change.
                if (model.total == 0) {
                    mAdapter.setEmptyView(createEmptyView(false))
                    return@handleLoadResult
                }
                // A reported offset of 1 replaces the whole list and disables load-more if the
                // rows don't fill the screen; any other offset appends the page.
                if (model.offset == 1) {
                    mAdapter.setList(model.list)
                    mAdapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                } else {
                    mAdapter.addData(model.list)
                }

                if (model.hasMore) {
                    mAdapter.loadMoreModule.loadMoreComplete()
                } else {
                    mAdapter.loadMoreModule.loadMoreEnd(false)
                }
                requestParams["offset"] = model.offset.toString()
            }, {
                if (mAdapter.itemCount == 0) {
                    mAdapter.setEmptyView(createEmptyView(true))
                } else {
                    mAdapter.loadMoreModule.loadMoreFail()
                }
            })
        }
    }

    private lateinit var mAdapter: TransLiveAdapter
    /**
     * A row already relayed stops the relay; any other row is refused while LiveDataHolder reports
     * an active relay, and otherwise needs confirmation before starting.
     */
    private val itemChildClickListener  = OnItemChildClickListener { adapter, view, position ->
       val liveData = adapter.getItem(position) as TransLive
        if (liveData.isTrans) {
            doStopBroadcast(liveData)
        } else {
            if (LiveDataHolder.isTransmitting) {
                ToastUtils.showShort("请先停止当前转播")
            } else {
                val dialog = ConfirmDialog(this@SetBroadcastActivity)
                dialog.setMessage("确定要转播${liveData.anchor}的直播间")
                dialog.setPositiveButton("确定") { dialogInterface, _ ->
                            doStartBroadcast(liveData)
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton("取消", null)
                        .show()
            }
        }
    }

    override fun configToolbar(toolbarConfig: ToolbarConfig) {
        super.configToolbar(toolbarConfig)
        toolbarConfig.showBackButton = true
        toolbarConfig.showToolbar = true
        toolbarConfig.title = "转播"
    }

    override fun getLayoutId(): Int = R.layout.activity_set_broadcast

    /**
     * Binds this room (LIVE_ID and WID) to the chosen room's id; on success the relayed origin URL
     * is posted with the action event, or null if the room has no streamUrl.
     */
    private fun doStartBroadcast(transLive: TransLive) {
        val api = HttpManager.getInstance().create(Api::class.java)
        api.bindTrans(LiveDataHolder.LIVE_ID, LiveDataHolder.WID, transLive.id)
                .compose(HttpManager.applySchedulers())
                .compose(lifecycleProvider.bindToLifecycle())
                .subscribe(object : ToastErrorCallback<BaseResult>() {
                    override fun onSuccess(result: BaseResult) {
                        LiveDataHolder.isTransmitting = true
                        LiveDataHolder.anchor = transLive.anchor
                        val event = EventBus.newEvent(AppConstants.EVENT_TRANS_ACTION)
                        event.setArgs(transLive.streamUrl?.origin)
                        event.post()
                        transLive.isTrans = true
                        // the relayed room moves to the top of the list
                        val index = mAdapter.data.indexOf(transLive)
                        // Example: relaying the row at index 3 removes it, reinserts it at 0 and
                        // reports a move from 3 to 0; notifyItemChanged(0) then redraws its button
                        // as a stop button.
                        if (index != 0) {
                            mAdapter.data.add(0, mAdapter.data.removeAt(index))
                            mAdapter.notifyItemMoved(index, 0)
                        }
                        mAdapter.notifyItemChanged(0)
                    }
                })
    }

    /**
     * Unbinding sends GROUP_ID rather than the row's id; on success the row is redrawn, the holder
     * is cleared and an empty string is posted as the action argument.
     */
    private fun doStopBroadcast(transLive: TransLive) {
        val api = HttpManager.getInstance().create(Api::class.java)
        api.unbindTrans(LiveDataHolder.LIVE_ID, LiveDataHolder.WID, LiveDataHolder.GROUP_ID)
                .compose(HttpManager.applySchedulers())
                .compose(lifecycleProvider.bindToLifecycle())
                .subscribe(object : ToastErrorCallback<BaseResult>() {
                    override fun onSuccess(result: BaseResult) {
                        transLive.isTrans = false
                        mAdapter.notifyItemChanged(mAdapter.data.indexOf(transLive))
                        LiveDataHolder.isTransmitting = false
                        LiveDataHolder.anchor = ""
                        val event = EventBus.newEvent(AppConstants.EVENT_TRANS_ACTION)
                        event.setArgs("")
                        event.post()

                    }
                })
    }

    /**
     * The error view retries with requestParams as they stand, without the load-more condition;
     * the no-data view clears any listener so tapping it does nothing.
     */
    private fun createEmptyView(isError: Boolean): View {
        val emptyView = layoutInflater.inflate(R.layout.view_empty, null)
        val tv = emptyView.findViewById<TextView>(R.id.tvText)
        if (isError) {
            tv.text = "加载失败，请点击重试"
            emptyView.setOnClickListener {
                // reload the list
                val event = EventBus.newEvent(AppConstants.EVENT_TRANS_LIST)
                event.setArgs(requestParams)
                event.post()
            }
        } else {
            emptyView.setOnClickListener(null)
            tv.text = "暂无可供转播的直播间"
        }
        return emptyView
    }

    /**
     * Registering btn as a child click view routes button taps to itemChildClickListener; convert
     * switches each row between the stop style with the state tag shown and the relay style with
     * the tag hidden.
     */
    private class TransLiveAdapter : BaseQuickAdapter<TransLive, BaseViewHolder>(R.layout.adapter_broadcast_item), LoadMoreModule {
        init {
            addChildClickViewIds(R.id.btn)
        }

        override fun convert(holder: BaseViewHolder, transLive: TransLive) {
            val context = holder.itemView.context
            val radii = DimenUtils.dp(4).toFloat()
            Glide.with(context)
                    .load(transLive.horizontal_icon)
                    .placeholder(R.drawable.default_image)
                    .transform(CenterCrop(), RoundedCorners(DimenUtils.dp(4)))
                    .into(holder.getView<ImageView>(R.id.ivCover))
            holder.setText(R.id.tvTitle, transLive.title)
            holder.setText(R.id.tvName, "主播：${transLive.anchor}")
            if (transLive.isTrans) {
                holder.setText(R.id.btn, "停止")
                holder.setBackgroundResource(R.id.btn, R.drawable.selector_rect_btn_primary)
                holder.setTextColor(R.id.btn, Color.WHITE)

                // setGone with false makes the state tag visible; its background uses the primary
                // colour with the 4dp radius passed as the first and third radius arguments.
                holder.setGone(R.id.tvState, false)
                holder.getView<View>(R.id.tvState).background = AppUtils.createCornerRadiiDrawable(
                        ContextCompat.getColor(context, R.color.primary),
                        radii, 0f, radii, 0f
                )
            } else {
                holder.setGone(R.id.tvState, true)
                holder.setText(R.id.btn, "转播")
                holder.setBackgroundResource(R.id.btn, R.drawable.selector_rect_border_btn_gray)
                holder.setTextColor(R.id.btn, ContextCompat.getColor(context, R.color.text_gray))
            }
        }
    }
}
