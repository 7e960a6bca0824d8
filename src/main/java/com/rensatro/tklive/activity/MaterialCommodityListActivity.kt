/*
 * Lets the user pick one commodity from a paged, searchable server list, then either returns it to
 * the caller as an activity result or forwards it to the publish screen. onCreate wires the views,
 * copies incoming extras into the request parameters and loads the first page. fetchList appends
 * each page to the adapter and, outside search mode, to the cached list in dataHolder. Searching
 * reuses the same parameter map with a keywords entry, and clearing the text restores the cached
 * list without a new request. The item listener keeps selectedCommodity, the row checkmarks, the
 * cached list's flags and the confirm button in step.
 */
package com.rensatro.tklive.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.adapter.CommodityAdapter
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.ActivityMaterialCommodityListBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.Commodity
import com.rensatro.tklive.model.ListDataHolder
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.util.AppUtils
import com.blankj.utilcode.util.ActivityUtils
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.landalin.xlib.config.ActivityConfig
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

class MaterialCommodityListActivity : BaseActivity() {

    private lateinit var binding: ActivityMaterialCommodityListBinding
    /**
     * Caches the unfiltered list plus the paging state for both modes, so the full list can be
     * shown again after a search without refetching.
     */
    private val dataHolder = ListDataHolder<Commodity>()
    /**
     * Shared by every request; offset and keywords are changed in place between calls, so each
     * request sends whatever the previous steps left here.
     */
    private val requestParams = HashMap<String, String>()
    private lateinit var adapter: CommodityAdapter
    /**
     * At most one commodity is selected; null means nothing is chosen, and the confirm button is
     * disabled.
     */
    private var selectedCommodity: Commodity? = null
    /**
     * True only when a "commodity" extra arrived; the confirm handler uses it to choose between
     * returning a result and opening the publish screen.
     */
    private var initialSelection = false

    override fun initBinding() {
        binding = ActivityMaterialCommodityListBinding.inflate(layoutInflater)
    }

    override fun getContentRoot(): LinearLayout = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any commodity-changed event closes this screen; bindLifecycle ties the subscription to
        // this activity's lifecycle.
        EventBus.with(AppConstants.EVENT_COMMODITY_CHANGED).subscribe(object : EventSubscriber {
            override fun onEvent(message: EventMessage) {
                finish()
            }
        }).bindLifecycle(this)

        binding.viewSearch.etSearch.hint = "请输入商品名字"
        binding.viewSearch.etSearch.addTextChangedListener(searchWatcher)
        binding.viewSearch.btnSearch.setOnClickListener(clickListener)
        binding.btnBack.setOnClickListener(clickListener)
        binding.btnConfirm.setOnClickListener(clickListener)

        // Only load-more paging is active; pull-to-refresh is turned off.
        binding.swipeLayout.setEnableRefresh(false)
        binding.swipeLayout.setOnLoadMoreListener(refreshListener)

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The apply block stores the adapter in the field before any listener can use it.
        binding.recyclerView.adapter = CommodityAdapter(0).apply {
            this@MaterialCommodityListActivity.adapter = this
            setOnItemClickListener(itemClickListener)
            setSelectable(true, 1)
        }
        binding.tvEmpty.text = "暂无商品"

        // A commodity passed in means the caller wants the selection back as result
        intent.getSerializableExtra("commodity").also {
            initialSelection = null != it
            if (initialSelection) {
                selectedCommodity = it as Commodity
                binding.btnConfirm.text = "确定"
            }
        }

        // wid and unid come from the launching intent; the other entries are fixed filters sent
        // with every page. No offset is set here, so the first request carries none.
        requestParams.apply {
            put("wid", intent.getStringExtra("wid"))
            put("unid", intent.getStringExtra("unid"))
            put("isMaterial", "1")
            put("show", "2")
            put("type", "1")
        }
        // Sets the button state from the incoming selection before the first page arrives.
        applyConfirmStyle()
        fetchList(true)
    }

    private val searchWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding.viewSearch.btnSearch.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
            // Search text cleared: go back to the cached non-search list
            if (TextUtils.isEmpty(s) && before > count) {
                requestParams.remove("keywords")
                dataHolder.isSearch = false
                adapter.replaceAll(dataHolder.list)
                binding.swipeLayout.setNoMoreData(!dataHolder.hasMore)
                showEmptyState(dataHolder.list.size == 0)
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    private val refreshListener = object : OnLoadMoreListener {
        override fun onLoadMore(refreshLayout: RefreshLayout) {
            // Uses the offset of the active mode, for example searchOffset while a search is
            // shown; both values are updated by setStatusData after each response.
            requestParams.put("offset", "${if (dataHolder.isSearch) dataHolder.searchOffset else dataHolder.offset}")
            fetchList(false)
        }
    }

    /**
     * requesting is true for the first load and for a new search, which get the loading
     * transformer; load-more uses the plain scheduler transformer, so only the list footer shows
     * progress.
     */
    private fun fetchList(requesting: Boolean) {
        HttpManager.getInstance().create(Api::class.java)
            .getHotProducts(requestParams)
            .compose(HttpManager.defaultTransformer())
            .compose(lifecycleProvider.bindToLifecycle())
            .compose(if (requesting) HttpManager.loadingTransformer() else AppUtils.schedulerTransformer())
            .subscribe(object : ToastResultCallback<ListModel<Commodity>>() {
                override fun onResult(isSuccess: Boolean, data: ListModel<Commodity>?, e: Exception?) {
                    if (isSuccess) {
                        data!!.list.also { list ->
                            showEmptyState(data.offset == 1 && list.isEmpty())
                            // Marks incoming items against the current selection so the checkmark
                            // survives paging and searching; with no selection, the flags stay as
                            // received.
                            selectedCommodity?.also {
                                list.forEach { item ->
                                    item.isSelected = TextUtils.equals(it.id, item.id)
                                }
                            }
                            dataHolder.setRequested()
                            dataHolder.setStatusData(data.total, data.offset, data.hasMore)
                            // Search results never enter dataHolder.list, so the cache holds only
                            // unfiltered pages: page 1 replaces it and later pages append.
                            if (!dataHolder.isSearch) {
                                if (data.offset == 1) {
                                    dataHolder.list = list
                                } else {
                                    dataHolder.list.addAll(list)
                                }
                            }
                            adapter.addAll(list)
                            binding.swipeLayout.setNoMoreData(!data.hasMore)
                        }
                    } else {
                        dataHolder.setRequestedErr();
                    }
                    // Runs after both success and failure, so the load-more footer is always
                    // released.
                    binding.swipeLayout.finishLoadMore()
                }
            })
    }

    private val itemClickListener = object : CommodityAdapter.OnItemSelectListener {
        override fun onItemSelect(item: Commodity, position: Int) {
            // Toggles the tapped row, so tapping the selected row again clears the selection.
            item.isSelected = !item.isSelected
            setItemChecked(position, item.isSelected)
            // Unchecks the previously selected row in the adapter. setItemChecked only reaches
            // rows that are laid out; off-screen rows show the cleared flag when they are bound.
            selectedCommodity?.also {
                if (!TextUtils.equals(it.id, item.id)) {
                    for ((index, commodity) in adapter.items.withIndex()) {
                        if (TextUtils.equals(commodity.id, selectedCommodity!!.id)) {
                            commodity.isSelected = false
                            setItemChecked(index, false)
                            break
                        }
                    }
                }
            }
            // While searching, mirror the selection change into the cached full list
            if (dataHolder.isSearch) {
                // Search pages come from their own responses, so the cached entries are separate
                // objects with the same ids. The loop stops early when there is no previous
                // selection, because nothing needs deselecting.
                var deSelectItem: Commodity? = null
                var selectItem: Commodity? = null
                for (commodity in dataHolder.list) {
                    if (TextUtils.equals(item.id, commodity.id)) {
                        selectItem = commodity
                        if (null == selectedCommodity) {
                            break
                        }
                    }
                    if (null != selectedCommodity && TextUtils.equals(selectedCommodity!!.id, commodity.id)) {
                        deSelectItem = commodity
                    }
                }
                selectItem?.also { it.isSelected = item.isSelected }
                deSelectItem?.also { it.isSelected = false }
            }
            // For example, tapping A and then B sets B's flag to true, clears A, and stores B
            // here; tapping B again stores null.
            selectedCommodity = if (item.isSelected) item else null
            applyConfirmStyle()
        }
    }

    private val clickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            when (v) {
                binding.viewSearch.btnSearch -> {
                    // A new search restarts paging at offset 0 and empties the adapter, because
                    // addAll only appends.
                    dataHolder.initSearch()
                    requestParams.put("offset", "0")
                    requestParams.put("keywords", binding.viewSearch.etSearch.text.toString().trim())
                    adapter.replaceAll(emptyList<Commodity>())
                    fetchList(true)
                }
                binding.btnBack -> finish()
                binding.btnConfirm -> {
                    // With a commodity passed in, the selection returns to the caller as result
                    // RESULT_OK. Otherwise every incoming extra is forwarded to the
                    // publish screen along with the selection.
                    if (initialSelection) {
                        setResult(RESULT_OK, Intent().apply { putExtra("commodity", selectedCommodity) })
                        finish()
                    } else {
                        ActivityUtils.startActivity(
                            intent.extras!!.apply { putSerializable("commodity", selectedCommodity) },
                            this@MaterialCommodityListActivity,
                            CommodityMaterialPublishActivity::class.java
                        )
                    }
                }
            }
        }
    }

    /**
     * Shows the title bar with a back button and the screen title.
     */
    override fun onConfigure(config: ActivityConfig) {
        super.onConfigure(config)
        config.showTitleBar = true
        config.showBack = true
        config.title = "选择商品"
    }

    /**
     * Enables the confirm button and uses the primary colour when a selection exists; otherwise it
     * disables the button and uses the hint colour.
     */
    private fun applyConfirmStyle() {
        if (null == selectedCommodity) {
            binding.btnConfirm.isEnabled = false
            binding.btnConfirm.setBackgroundColor(AppUtils.getColor(R.color.text_hint))
        } else {
            binding.btnConfirm.isEnabled = true
            binding.btnConfirm.setBackgroundColor(AppUtils.getColor(R.color.primary))
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, and the safe
     * call then does nothing.
     */
    private fun setItemChecked(position: Int, isSelected: Boolean) {
        (binding.recyclerView.findViewHolderForAdapterPosition(position) as CommodityAdapter.ViewHolder?)?.setChecked(isSelected)
    }

    /**
     * Shows exactly one of the empty view and the list container.
     */
    private fun showEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.swipeLayout.visibility = View.GONE
        } else {
            binding.llEmpty.visibility = View.GONE
            binding.swipeLayout.visibility = View.VISIBLE
        }
    }
}
