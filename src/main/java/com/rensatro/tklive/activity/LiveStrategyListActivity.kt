/*
 * Shows a titled list of anchor strategy titles, fetched once through Api.getStrategyAnchor when
 * the activity is created. The results fill a BaseQuickAdapter, and tapping a row opens
 * LiveStrategyDetailActivity with that item's id and title.
 */
package com.rensatro.tklive.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.StrategyItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.config.TitleBarConfig
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

class LiveStrategyListActivity : BaseActivity() {
    private lateinit var mAdapter: StrategyAdapter
    override fun getLayoutId(): Int {
        return R.layout.activity_common_list
    }

    override fun setupConfig(config: TitleBarConfig) {
        super.setupConfig(config)
        config.showTitleBar = true
        config.showBack = true
        config.title = "主播攻略"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View,
                parent: RecyclerView, state: RecyclerView.State
            ) {
                // Every row, including the first, gets a 2-pixel gap above it.
                outRect.top = 2
            }
        })
        mAdapter = StrategyAdapter()
        recyclerView.adapter = mAdapter
        // itemClickListener is a property initialized while the activity is constructed, so it is
        // already non-null by the time onCreate runs.
        mAdapter.setOnItemClickListener(itemClickListener)
        loadStrategies()
    }

    private val itemClickListener = object : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // The cast relies on the adapter holding only StrategyItem, which StrategyAdapter's
            // type guarantees.
            val item = adapter.getItem(position) as StrategyItem
            val intent = Intent(this@LiveStrategyListActivity, LiveStrategyDetailActivity::class.java)
            intent.putExtra("id", item.id)
            intent.putExtra("title", item.title)
            startActivity(intent)
        }
    }

    private fun loadStrategies() {
        // The arguments 0 and 30 are fixed, so the list is never paged further. bindToLifecycle
        // ties the request to this activity's lifecycle, so a result arriving late is not
        // delivered.
        HttpManager.getInstance().create(Api::class.java).getStrategyAnchor(0, 30)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<ListModel<StrategyItem>>() {
                override fun onSuccess(result: ListModel<StrategyItem>) {
                    // setList replaces any current rows with the returned list. Failures go to
                    // ToastErrorCallback's own handling, since only onSuccess is overridden here.
                    mAdapter.setList(result.list)
                }
            })
    }

    private class StrategyAdapter() : BaseQuickAdapter<StrategyItem, BaseViewHolder>(R.layout.adapter_text_info) {
        override fun convert(holder: BaseViewHolder, item: StrategyItem) {
            holder.setText(R.id.tv, item.title)
        }
    }
}
