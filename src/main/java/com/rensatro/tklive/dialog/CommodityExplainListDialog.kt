/*
 * Shows a paged bottom-sheet list of product explanation records for one playback and lets the
 * user open, delete or read help about them. onCreate fills the shared request params,
 * onViewCreated wires the adapter and sends the first request. Each successful response writes
 * url, total and the next offset back into fields that load-more, delete and the help link later
 * read. Deleting goes through a confirm dialog, removes the row by position and closes the sheet
 * once the count reaches zero, while an item tap is forwarded to the registered ItemClickListener
 * before the sheet closes.
 */
package com.rensatro.tklive.dialog

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.web.CommonWebActivity
import com.rensatro.tklive.common.DismissListener
import com.rensatro.tklive.common.ItemClickListener
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.DialogCommonListBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.CommodityExplain
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.util.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

/**
 * 商品讲解记录列表
 */
class CommodityExplainListDialog : BaseBottomSheetDialogFragment() {
    private lateinit var mBinding: DialogCommonListBinding
    private lateinit var mAdapter: CommodityExplainAdapter

    private var dismissListener: DismissListener? = null
    private var itemClickListener: ItemClickListener<CommodityExplain>? = null

    /**
     * Help page address; it stays null until a successful list response sets it, so the title's
     * right-hand link does nothing before then.
     */
    private var url: String? = null

    /**
     * Query sent with every list request; it is built once in onCreate, and its "offset" entry is
     * rewritten after each successful page so the next load-more continues from there.
     */
    private val params = HashMap<String, String>()

    /**
     * -1 means no successful response yet; after that it holds the server's total, lowered by one
     * for each confirmed delete.
     */
    private var total = -1

    override fun getHeightRatio(): Float = 0.6f

    override fun getDefaultDimAmount(): Float = 0.6f

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        mBinding = DialogCommonListBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    fun getTotal(): Int {
        return total
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing unid or "id" argument is sent as an empty value rather than left out, and
        // offset starts at "0" for the first page.
        params["wid"] = LiveDataHolder.WID
        params["live_id"] = LiveDataHolder.liveId
        params["unid"] = LiveDataHolder.unid ?: ""
        params["is_app"] = "1"
        params["playback_id"] = arguments?.getString("id") ?: ""
        params["offset"] = "0"
    }

    override fun onDestroy() {
        // Clears the listener so it is not held or called once the fragment is destroyed.
        setOnDismissListener(null)
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The outside listener is told before the base class handles the dismiss.
        dismissListener?.onDismiss(this)
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.viewTitle.tvDialogTitle.text = "商品讲解"
        mBinding.viewTitle.tvTitleRight.text = "如何讲解商品？"
        mBinding.viewTitle.tvTitleRight.visibility = View.VISIBLE
        mBinding.viewTitle.tvTitleRight.setOnClickListener {
            if (!TextUtils.isEmpty(url)) {
                CommonWebActivity.launch(
                    activity, url, LiveDataHolder.liveId, LiveDataHolder.WID, LiveDataHolder.groupId, LiveDataHolder.unid, false
                )
            }
        }

        mBinding.recyclerView.layoutManager = LinearLayoutManager(context)
        mBinding.recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Every row, the first one included, gets a 15dp gap above it.
                outRect.top = DimenUtils.dp2px(15)
            }
        })

        mAdapter = CommodityExplainAdapter()
        mBinding.recyclerView.adapter = mAdapter
        // Reaching the end of the list requests the next page using the offset stored from the
        // last response, without the loading overlay.
        mAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                requestList(false)
            }
        })
        mAdapter.setOnItemChildClickListener(childClickListener)
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The item and its position are passed on first and the sheet then closes, so a
                // tap both selects and dismisses.
                itemClickListener?.onItemClick(view, adapter.getItem(position) as CommodityExplain?, position)
                dismiss()
            }
        })
        requestList(true)
    }

    /**
     * Only the first request shows the loading overlay; later pages rely on the adapter's
     * load-more footer.
     */
    private fun requestList(showLoading: Boolean) {
        var observable = HttpManager.getInstance().create(Api::class.java).getExplainList(params)

        if (showLoading) {
            observable = observable.compose(HttpManager.loadingTransformer())
        }

        observable
            .compose(lifecycleProvider.bindToLifecycle())
            .compose(HttpManager.applySchedulers())
            .subscribe(object : ToastResultCallback<ListModel<CommodityExplain>>() {
                override fun onResult(status: Boolean, result: ListModel<CommodityExplain>?, t: Exception?) {
                    if (status) {
                        url = result!!.url
                        total = result.total
                        // An empty result still stores url and total but leaves the list and the
                        // load-more footer untouched.
                        if (result.total == 0) return

                        // A response whose offset is 1 replaces the list and any other offset
                        // appends, so offsets 1 then 2 show page one and then add page two below
                        // it.
                        if (result.offset == 1) {
                            mAdapter.setList(result.list)
                            // If the first page does not fill the screen, load-more is switched
                            // off so it does not fire straight away.
                            mAdapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                        } else {
                            mAdapter.addData(result.list)
                        }
                        if (result.hasMore) {
                            mAdapter.loadMoreModule.loadMoreComplete()
                        } else {
                            // With false the end-of-list view is not hidden.
                            mAdapter.loadMoreModule.loadMoreEnd(false)
                        }
                        params["offset"] = result.offset.toString()
                    } else {
                        // A failed first load leaves the empty list alone; only a failed later
                        // page marks the footer as failed.
                        if (mAdapter.itemCount != 0) {
                            mAdapter.loadMoreModule.loadMoreFail()
                        }
                    }
                }
            })
    }

    private val childClickListener = object : OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            when (view.id) {
                R.id.btnDel -> {
                    val explain = adapter.getItem(position) as CommodityExplain
                    // The product name is shortened with a limit of 24 before it goes into the
                    // warning text.
                    val ellipsize = AppUtils.ellipsize(explain.product.name, 24)
                    val content = "正在删除商品“${ellipsize}”的讲解，删除后观众将无法快速查看！"
                    val confirmDialog = ConfirmDialog(requireContext())
                        .title("删除商品讲解")
                    confirmDialog.message(content)
                    confirmDialog
                        .positiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                // Position is the row tapped when the confirm dialog opened; it is
                                // used again to remove that row once the server agrees.
                                requestDelete(explain.id, position)
                            }
                        })
                        .negativeButton(R.string.cancel, null)
                        .show()
                }
            }
        }
    }

    /**
     * 删除讲解
     */
    private fun requestDelete(id: String, position: Int) {
        HttpManager.getInstance().create(Api::class.java)
            .deleteExplain(LiveDataHolder.WID, id)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                override fun onSuccess(result: BaseResult) {
                    // The row is removed only on success, so a failed delete leaves the list and
                    // total as they were.
                    mAdapter.removeAt(position)
                    total -= 1
                    // Deleting the last record closes the sheet: total 1 drops to 0 and dismiss
                    // runs.
                    if (total == 0) {
                        dismiss()
                    }
                }
            })
    }

    fun setOnDismissListener(listener: DismissListener?) {
        this.dismissListener = listener
    }

    fun setOnItemClickListener(listener: ItemClickListener<CommodityExplain>) {
        itemClickListener = listener
    }

    private class CommodityExplainAdapter : BaseQuickAdapter<CommodityExplain, BaseViewHolder>(R.layout.adapter_commodity_explain),
        LoadMoreModule {

        init {
            // Registers the delete button so its taps reach childClickListener rather than the
            // item click handler.
            addChildClickViewIds(R.id.btnDel)
        }

        override fun convert(holder: BaseViewHolder, item: CommodityExplain) {
            // The cover is center-cropped first and its corners are then rounded by 4dp, so the
            // rounding applies to the cropped image.
            Glide.with(context)
                .load(item.product.pic)
                .placeholder(R.drawable.default_image)
                .transform(CenterCrop(), RoundedCorners(DimenUtils.dp2px(4)))
                .into(holder.getView<ImageView>(R.id.ivCover))

            holder.setText(R.id.tvName, item.product.name)
            // The info line joins start time, "至", end time, a full-width comma and total_time.
            holder.setText(R.id.tvInfo, item.start_time + "至" + item.end_time + "，" + item.total_time)
        }
    }
}
