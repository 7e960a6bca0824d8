/*
 * Shows a side drawer listing nearby shops for one `wid`, with paging and keyword search, and
 * reports the tapped shop to a `ShopSelectListener`. All requests share one `params` map.
 * `setLocation` and `onCreate` fill it, `onShow` sends the first request, and load-more and search
 * then rewrite its `offset` and `keywords` keys before calling `requestShops`. Each response goes
 * through `dataHolder` and `ListUtils.setListData` into the adapter. A tapped row is sent to the
 * listener and then closes the drawer.
 */
package com.rensatro.tklive.dialog

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.RecycleViewItemDivider
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.ListUtils
import com.rensatro.tklive.model.ListDataHolder
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Shop
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.DrawerPopupView
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

/**
 * The primary constructor is private, so callers must use the secondary one, which sets `wid` and
 * the listener.
 */
class SelectNearbyShopPopup private constructor(context: Context): DrawerPopupView(context) {
    interface ShopSelectListener {
        fun onShopSelected(shop: Shop)
    }

    /**
     * Binds each shop row, with load-more support so the list can page on scroll.
     */
    private class ShopAdapter : BaseQuickAdapter<Shop, BaseViewHolder>(
        R.layout.adapter_nearby_shop), LoadMoreModule {
        override fun convert(helper: BaseViewHolder, item: Shop) {
            // An empty id marks the "all shops" entry added in `requestShops`. That row shows only
            // `tvText` and hides the detail group, while real shops do the reverse.
            if (item.id.isEmpty()) {
                helper.setGone(R.id.tvText, false)
                helper.setText(R.id.tvText, item.name)
                helper.setGone(R.id.viewGroup, true)
            } else {
                helper.setGone(R.id.tvText, true)
                helper.setGone(R.id.viewGroup, false)
                Glide.with(helper.itemView.context).load(item.logo)
                    .placeholder(R.drawable.default_image)
                    .into(helper.getView<ImageView>(R.id.ivAvatar))
                helper.setText(R.id.tvName, item.name)
                helper.setText(R.id.tvDistance, item.distance)
                helper.setText(R.id.tvInfo, item.tagline)
            }
        }
    }

    private var listener: ShopSelectListener? = null
    /**
     * Holds the single query map sent by every request. Keys written elsewhere persist between
     * calls unless they are overwritten or removed.
     */
    private lateinit var params: HashMap<String, String>
    private lateinit var etSearch: EditText
    private lateinit var btnSearch: View
    fun setLocation(lat: Double, lng: Double) {
        // Created lazily here and in onCreate(), so a location set before onCreate() runs is kept and onCreate() only
        // adds keys to it.
        if (!::params.isInitialized) {
            params = HashMap()
        }
        params["lat"] = lat.toString()
        params["lng"] = lng.toString()
    }

    private lateinit var adapter: ShopAdapter
    private val dataHolder = ListDataHolder<Shop>()
    private var emptyState: ListUtils.ListEmpty? = null
    /**
     * Set only by the secondary constructor and read in `onCreate` as the `wid` request parameter.
     */
    private lateinit var wid: String

    constructor(context: Context, wid: String, listener: ShopSelectListener): this(context) {
        this.wid = wid
        this.listener = listener
    }

    override fun onCreate() {
        super.onCreate()
        if (!::params.isInitialized) params = HashMap<String, String>()
        params["wid"] = wid
        // Each request starts at offset 0 with a page size of 20. Load-more and search then
        // rewrite `offset`.
        params["offset"] = "0"
        params["size"] = "20"

        etSearch = findViewById<EditText>(R.id.etSearch)
        btnSearch = findViewById<View>(R.id.btnSearch)
        etSearch.addTextChangedListener(searchTextWatcher)
        btnSearch.setOnClickListener(searchClickListener)
        // Input stays disabled until onShow() has issued the first request.
        etSearch.isEnabled = false
        etSearch.hint = "搜索店铺"

        // Builds separate empty views for an empty plain list and for a search with no results.
        val builder = ListUtils.ListEmpty.Builder(context!!)
        builder.setEmptyText("暂无店铺")
        builder.setSearchEmpty("抱歉，没有搜索结果", R.mipmap.img_empty_search, "换个名称再试一试？")
        emptyState = builder.build()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val decoration = RecycleViewItemDivider(context,
            LinearLayoutManager.VERTICAL, 2, AppUtils.getColor(R.color.split_line))
        decoration.setShowLastDivider(false)
        decoration.setMargin(DimenUtils.dp2px(15), DimenUtils.dp2px( 15))
        recyclerView.addItemDecoration(decoration)

        adapter = ShopAdapter()
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(itemClickListener)
        adapter.loadMoreModule
            .setOnLoadMoreListener(loadMoreListener)
    }

    override fun onDismiss() {
        super.onDismiss()
        // After onDismiss() has run, a click no longer reaches the listener.
        listener = null
    }

    override fun onShow() {
        super.onShow()
        // Shows a loading indicator for the first request, then lets the user type.
        requestShops(true)
        etSearch.isEnabled = true
    }

    override fun getImplLayoutId():Int {
        return R.layout.layout_select_nearby_shop
    }

    private val loadMoreListener = object : OnLoadMoreListener {
        override fun onLoadMore() {
            // Paging continues from the search offset while `dataHolder` is in search mode, and
            // from the plain-list offset otherwise.
            params["offset"] = (if (dataHolder.isSearch) dataHolder.searchOffset else dataHolder.offset).toString()
            requestShops(false)
        }
    }

    private val itemClickListener = object : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // The cast holds because the only adapter this listener is attached to is the
            // `ShopAdapter` of `Shop` items.
            val shop = adapter.getItem(position) as Shop
            LogUtils.d(shop)
            // Null once onDismiss() has cleared it, so no callback is made then.
            listener?.onShopSelected(shop)
            dismiss()
        }
    }

    private val searchClickListener = object: SafeClickListener() {
        override fun onSafeClick(v: View) {
            // Starts a fresh search from offset 0 before building the keyword.
            dataHolder.initSearch()
            params["offset"] = "0"
            val search = etSearch.text.toString()
            // Trims leading and trailing characters at or below a space, as `String.trim` does.
            // The scan moves `start` forward until it finds a non-blank character, then moves
            // `end` back from the right. For example, "  ab " gives start 2 and end 3, so the
            // keyword is "ab". An input that is empty or all blank leaves `start` at end + 1, and
            // the keyword becomes "".
            var end = search.length - 1
            var start = 0
            var beginAppend = false;	//是否已经开始截取了
            while(start <= end) {
                val index = if (beginAppend) end else start
                val ch = search[index]
                val isBlank = ch <= ' '
                if (beginAppend) {
                    if (isBlank) {
                        --end
                    }
                    else {
                        break;
                    }
                }
                else {
                    if (!isBlank) {
                        beginAppend = true
                    }
                    else {
                        ++start
                    }
                }
            }
            params["keywords"] = search.subSequence(start, end + 1).toString()
            requestShops(true)
        }
    }

    private val searchTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The search button is visible only while the field holds text.
            btnSearch.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
            // Fires only when a deletion (`before` > `count`) leaves the field empty. It drops the
            // keyword, leaves search mode and hands `setListData` a null list.
            if (TextUtils.isEmpty(s) && before > count) {
                params.remove("keywords")
                dataHolder.isSearch = false
                ListUtils.setListData(adapter, dataHolder, null as MutableList<Shop>?, emptyState)
            }
        }

    }

    /**
     * `showLoading` picks the loading transformer for first pages and searches. Load-more uses the
     * plain scheduler transformer instead, so no indicator appears.
     */
    private fun requestShops(showLoading: Boolean) {
        val api = HttpManager.getInstance().create(Api::class.java)
        api.getNearbyShops(params)
            .compose(if(showLoading) HttpManager.loadingTransformer() else AppUtils.schedulerTransformer())
            .compose(HttpManager.defaultTransformer())
            .subscribe(object : ToastResultCallback<ListModel<Shop>>() {
                override fun onResult(success: Boolean, result: ListModel<Shop>?, err: Exception?) {
                    // Marks the request as finished whether it succeeded or failed.
                    dataHolder.setRequested()
                    val list: MutableList<Shop>?

                    if (success) {
                        // A successful result is assumed to be non-null here.
                        list = result!!.list
                        // the first page starts with an "all shops" entry
                        if (result.offset == 1) {
                            // The entry has an empty id, so it is drawn as a text row. Selecting
                            // it hands the listener a `Shop` with an empty id.
                            list.add(0, Shop("", "全部店铺", "", "", "", ""))
                        }
                        // Stores the total, offset and has-more flag that later load-more calls
                        // read.
                        dataHolder.setStatusData(result.total, result.offset, result.hasMore)
                    } else {
                        dataHolder.setRequestedErr()
                        // On failure the error state is recorded and a null list is passed on, so
                        // `setListData` decides what to show.
                        list = null
                    }

                    ListUtils.setListData(adapter, dataHolder, list, emptyState)

                }
            })
    }

}
