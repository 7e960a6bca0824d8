package com.rensatro.tklive.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.DialogCommonListBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.wxbocai.live.R
import io.reactivex.Observable

/**
 * The live tools' list sheets (ranks, tasks, red envelopes): a title and pages of rows, each row a
 * place, a picture, a name and a value. loadPage asks for a page, most through page(call): the
 * offset the server sends back is sent again for the next one, and a reply with offset 1 replaces
 * the rows.
 */
abstract class ToolsListDialog<T> : BaseBottomSheetDialogFragment() {
    protected lateinit var binding: DialogCommonListBinding
    protected val params: MutableMap<String, String?> = LiveDataHolder.commonParams()
    protected val api: Api = HttpManager.getInstance().create(Api::class.java)
    protected val adapter: BaseQuickAdapter<T, BaseViewHolder> = object : BaseQuickAdapter<T, BaseViewHolder>(R.layout.tools_adapter_rank), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: T) = bindRow(holder, item)
    }

    protected abstract fun loadPage()

    protected abstract fun bindRow(holder: BaseViewHolder, item: T)

    override fun getHeightRatio() = 0.6f

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = DialogCommonListBinding.inflate(inflater, container, false)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener { loadPage() }
        params["offset"] = "0"
        loadPage()
        return binding.root
    }

    protected fun page(call: Observable<ListModel<T>>) {
        call
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<T>>() {
                override fun onResult(success: Boolean, data: ListModel<T>?, e: Exception?) {
                    if (!success) {
                        adapter.loadMoreModule.loadMoreFail()
                        return
                    }
                    if (data!!.offset == 1) adapter.setList(data.list) else adapter.addData(data.list)
                    if (data.hasMore) adapter.loadMoreModule.loadMoreComplete() else adapter.loadMoreModule.loadMoreEnd(false)
                    params["offset"] = data.offset.toString()
                }
            })
    }

    /** Runs one more request of the sheet, toasting its failure. */
    protected fun <R : Any> request(call: Observable<R>, onSuccess: (R) -> Unit) {
        call.compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<R>() {
                override fun onSuccess(data: R) = onSuccess(data)
            })
    }

    /** A row's place in the list, counted from 1. */
    protected fun place(holder: BaseViewHolder) = (holder.adapterPosition + 1).toString()

    /** A ranked person's row: place, round avatar, name and value. */
    protected fun bindPersonRow(holder: BaseViewHolder, name: String?, avatar: String?, value: String) {
        holder.setText(R.id.tvRank, place(holder))
        holder.setText(R.id.tvName, name)
        holder.setText(R.id.tvValue, value)
        Glide.with(holder.itemView).load(avatar).placeholder(R.mipmap.default_avatar).circleCrop()
            .into(holder.getView<ImageView>(R.id.ivAvatar))
    }
}
