/*
 * Shows a paged list of merchants from getLiveMerchantList and returns the tapped one to the
 * calling screen as the activity result. onCreate builds the list and calls refresh(true), and the
 * load-more listener calls refresh(false). Each successful response either replaces or appends
 * rows, then stores the offset it reports, and the next request sends that offset. The row whose
 * wid matches the "wid" intent extra gets the checked icon. Tapping any row finishes with
 * RESULT_OK and that Merchant under the "data" extra.
 */
package com.rensatro.tklive.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.RecycleViewItemDivider
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Merchant
import com.rensatro.tklive.util.ListUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.config.ActivityConfig
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R
import java.io.Serializable

class SelectMerchantActivity : BaseActivity() {
    private lateinit var mAdapter: MerchantAdapter
    /**
     * Offset sent with the next list request. It starts at 0 and is overwritten by the offset each
     * successful response reports.
     */
    private var offset = 0
    private lateinit var mListEmpty: ListUtils.EmptyViewFactory

    /**
     * selectedId is compared with each row's wid to pick the checked or unchecked icon. It is an
     * empty string when the intent carried no wid.
     */
    private class MerchantAdapter(private val selectedId: String) :
        BaseQuickAdapter<Merchant, BaseViewHolder>(R.layout.adapter_choose_merchant),
        LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: Merchant) {
            holder.setText(R.id.tvName, item.name)
            Glide.with(holder.itemView)
                .load(item.logo)
                .placeholder(R.drawable.default_image)
                .into(holder.getView<ImageView>(R.id.ivAvatar))
            // TextUtils.equals compares content, so an empty selectedId matches only a row whose
            // wid is also an empty string.
            if (TextUtils.equals(selectedId, item.wid)) {
                holder.setImageResource(R.id.ivChecker, R.mipmap.icon_checked)
            } else {
                holder.setImageResource(R.id.ivChecker, R.mipmap.icon_uncheck)
            }
        }
    }

    /**
     * Puts the tapped Merchant under the "data" extra, sets RESULT_OK and finishes, so the
     * starting screen receives the choice in its result.
     */
    private val itemClickListener = OnItemClickListener { adapter, _, position ->
        val data = adapter.getItem(position)
        val intent = Intent()
        intent.putExtra("data", data as Serializable)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Load-more requests reuse refresh without the first-load transformer and send the offset
     * saved by the last success.
     */
    private val loadMoreListener = OnLoadMoreListener { refresh(false) }

    override fun getLayoutId(): Int {
        return R.layout.activity_common_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        // Vertical divider, 2 thick, in the split_line colour. Its margin below is 75dp converted
        // to pixels, with 0 as the second value.
        val itemDecoration = RecycleViewItemDivider(
            this, LinearLayoutManager.VERTICAL,
            2, ContextCompat.getColor(this, R.color.split_line)
        )
        itemDecoration.setMargin(DimenUtils.dpToPx(75), 0)
        recyclerView.addItemDecoration(itemDecoration)
        // A missing "wid" extra becomes an empty string, so the adapter never holds a null id.
        val selectedId = getIntent().getStringExtra("wid")
        mAdapter = MerchantAdapter(selectedId ?: "")
        recyclerView.setAdapter(mAdapter)
        mAdapter.setOnItemClickListener(itemClickListener)
        mAdapter.loadMoreModule.setOnLoadMoreListener(loadMoreListener)
        // Empty-view factory used by refresh. It gives getEmptyView(false, false) when the server
        // reports no merchants and getEmptyView(true, false) after a failure with no rows listed.
        val builder = ListUtils.ListEmpty.Builder(this)
        builder.empty("没有商家可供选择")
        mListEmpty = builder.build()
        refresh(true)
    }

    override fun configure(config: ActivityConfig) {
        super.configure(config)
        config.showTitleBar = true
        config.title = "选择商户"
        config.showBackButton = true
    }

    /**
     * isFirst adds firstLoadTransformer ahead of commonTransformer, and only the call from
     * onCreate passes true. bindToLifecycle ties the subscription to this activity's lifecycle.
     */
    private fun refresh(isFirst: Boolean) {
        var api = HttpManager.getInstance().create(Api::class.java).getLiveMerchantList(
            offset
        )
        if (isFirst) {
            api = api.compose(
                HttpManager.firstLoadTransformer()
            )
        }
        api.compose(
            HttpManager.commonTransformer()
        )
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<Merchant>>() {
                override fun onSuccess(result: ListModel<Merchant>) {
                    // A total of 0 shows the empty view and returns before the load-more state or
                    // the saved offset is touched.
                    if (result.total == 0) {
                        mAdapter.setEmptyView(mListEmpty.getEmptyView(false, false))
                        return
                    }
                    // A returned offset of 1 marks the first page, which goes through setList. Later
                    // pages go through addData.
                    if (result.offset == 1) {
                        mAdapter.setList(result.list)
                        mAdapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                    } else {
                        mAdapter.addData(result.list)
                    }
                    // hasMore decides paging. loadMoreComplete allows the next page, and
                    // loadMoreEnd(false) stops further load-more requests.
                    if (result.hasMore) {
                        mAdapter.loadMoreModule.loadMoreComplete()
                    } else {
                        mAdapter.loadMoreModule.loadMoreEnd(false)
                    }
                    // Stored as returned and passed unchanged to the next getLiveMerchantList
                    // call.
                    offset = result.offset
                }

                override fun onFailed(e: Exception) {
                    super.onFailed(e)
                    // The error variant of the empty view appears only when nothing is listed.
                    // Rows already shown stay, and the failure goes to loadMoreFail().
                    if (mAdapter.getItemCount() == 0) {
                        mAdapter.setEmptyView(mListEmpty.getEmptyView(true, false))
                    } else {
                        mAdapter.loadMoreModule.loadMoreFail()
                    }
                }
            })
    }
}
