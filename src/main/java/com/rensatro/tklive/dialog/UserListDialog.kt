/*
 * Lists the online users of the room given by liveId and wid. It keeps a selection by user id that
 * survives paging and can be seeded with setSelectedUsers. setOptions and the setters must be
 * called before the view is created, because onViewCreated reads pageable once to switch load-more
 * on or off. Paging follows the server: each reply's offset is sent with the next request, and a
 * reply whose offset is 1 replaces the rows instead of appending to them.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.text.TextUtils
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
import com.rensatro.tklive.databinding.DialogCommonListBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserInfo
import com.wxbocai.live.R

/**
 * 选择用户: the room's viewers page by page; a tap checks a row (only one unless multiple), and
 * the title's right button hands the checked users to the listener.
 */
class UserListDialog : BaseBottomSheetDialogFragment() {

    interface OnItemsSelectedListener {
        fun onItemsSelected(list: List<UserInfo>)
    }

    companion object {
        @JvmStatic
        fun newInstance(liveId: String?, wid: String?): UserListDialog {
            val dialog = UserListDialog()
            val args = Bundle()
            args.putString("liveId", liveId)
            args.putString("wid", wid)
            dialog.arguments = args
            return dialog
        }
    }

    private lateinit var mBinding: DialogCommonListBinding
    private val mAdapter = UserAdapter()
    /**
     * Matched by id, not by object, so users passed in from elsewhere still show as checked when
     * their rows appear.
     */
    private val selected = ArrayList<UserInfo>()
    private var multiple = false
    private var pageable = false
    private var listener: OnItemsSelectedListener? = null
    private val params = HashMap<String, String>()

    fun setOptions(multiple: Boolean, pageable: Boolean) {
        this.multiple = multiple
        this.pageable = pageable
    }

    fun setSelectedUsers(list: List<UserInfo>) {
        selected.clear()
        selected.addAll(list)
    }

    fun setOnItemsSelectedListener(listener: OnItemsSelectedListener) {
        this.listener = listener
    }

    override fun getHeightRatio(): Float = 0.6f

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        mBinding = DialogCommonListBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.viewTitle.tvDialogTitle.text = "选择用户"
        mBinding.viewTitle.tvTitleRight.text = "确定"
        mBinding.viewTitle.tvTitleRight.visibility = View.VISIBLE
        mBinding.viewTitle.tvTitleRight.setOnClickListener {
            // A new list is handed over, so the listener keeps what was checked at confirm time.
            listener?.onItemsSelected(ArrayList(selected))
            dismiss()
        }
        mBinding.recyclerView.layoutManager = LinearLayoutManager(context)
        mBinding.recyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener { _, _, position ->
            val user = mAdapter.getItem(position)
            val index = selected.indexOfFirst { it.id == user.id }
            // A second tap unchecks. In single mode a new tap replaces the choice: with A checked,
            // tapping B leaves [B], and tapping B again leaves [].
            if (index != -1) {
                selected.removeAt(index)
            } else {
                if (!multiple) selected.clear()
                selected.add(user)
            }
            // Every row is redrawn because clearing in single mode can uncheck a row other than
            // the tapped one.
            mAdapter.notifyDataSetChanged()
        }
        mAdapter.loadMoreModule.setOnLoadMoreListener { load() }
        // When not pageable, only the first page is loaded; the first request below still runs.
        mAdapter.loadMoreModule.isEnableLoadMore = pageable
        params["live_id"] = arguments?.getString("liveId") ?: ""
        params["wid"] = arguments?.getString("wid") ?: ""
        // Offset starts at 0 for the first request; later it holds whatever the last reply
        // returned.
        params["offset"] = "0"
        load()
    }

    private fun load() {
        HttpManager.getInstance().create(Api::class.java).getOnlineUsers(params)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<UserInfo>>() {
                override fun onResult(success: Boolean, data: ListModel<UserInfo>?, e: Exception?) {
                    if (!success) {
                        mAdapter.loadMoreModule.loadMoreFail()
                        return
                    }
                    if (data!!.offset == 1) mAdapter.setList(data.list) else mAdapter.addData(data.list)
                    // true hides the end-of-list view once the server reports nothing more.
                    if (data.hasMore) mAdapter.loadMoreModule.loadMoreComplete() else mAdapter.loadMoreModule.loadMoreEnd(true)
                    params["offset"] = data.offset.toString()
                }
            })
    }

    private inner class UserAdapter : BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.adapter_choose_merchant), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: UserInfo) {
            Glide.with(holder.itemView).load(item.thumb_pic).placeholder(R.mipmap.default_avatar)
                .into(holder.getView<ImageView>(R.id.ivAvatar))
            holder.setText(R.id.tvName, item.name)
            // The check mark is worked out from selected on every bind, so it stays right after
            // scrolling or reloading a page.
            val checked = selected.any { TextUtils.equals(it.id, item.id) }
            holder.setImageResource(R.id.ivChecker, if (checked) R.mipmap.icon_checked else R.mipmap.icon_uncheck)
        }
    }
}
