/*
 * Lists a live room's playback recordings page by page and lets the user open one for detail.
 * requestParams carries live_id, wid and offset to getPlaybackList; a refresh resets offset to
 * "0", a load-more resends the stored offset, and each success overwrites it with the offset the
 * server returns. The returned offset decides whether the page replaces or extends the adapter's
 * list. Tapping a row opens PlaybackDetailActivity for a result, which either replaces that row at
 * once or removes it on the next onResume.
 */
package com.rensatro.tklive.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dp
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Playback
import com.rensatro.tklive.util.TKUtils
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.landalin.xlib.config.ActivityConfig
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

class PlaybackActivity : BaseActivity() {
    /**
     * Shared state between all requests; the offset is kept as a string and is rewritten only by a
     * successful response.
     */
    private val requestParams = HashMap<String, String>()

    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var adapter: PlaybackAdapter

    private lateinit var emptyView: View

    override fun getLayoutId(): Int {
        return R.layout.activity_smart_refresh_list
    }

    override fun configure(config: ActivityConfig) {
        super.configure(config)
        config.showToolbar = true
        config.showBackButton = true
        config.title = "直播回放"
    }

    class PlaybackAdapter : BaseQuickAdapter<Playback, BaseViewHolder>(R.layout.adapter_playback) {
        /**
         * Binds one Playback to a row: cover, title, duration, view/explanation counts and a
         * colored status tag.
         */
        override fun convert(holder: BaseViewHolder, item: Playback) {
            val context = holder.itemView.context
            // The cover is center-cropped before its corners are rounded by 4dp; the placeholder
            // shows until the image loads.
            Glide.with(context)
                .load(item.first_frame_graph)
                .placeholder(R.drawable.default_image)
                .transform(
                    CenterCrop(), RoundedCorners(4.dp)
                )
                .into(holder.getView<ImageView>(R.id.ivCover))

            holder.setText(R.id.tvTitle, item.title)
            holder.setText(
                R.id.tvDuration, "时长: ${DateUtils.formatElapsedTime(item.duration?.toLong() ?: 0L)}"
            )
            // With num_visitors 120 and explain_num 3 the text is "120人看过，3个商品讲解"; with
            // explain_num 0 it is "120人看过".
            val stringBuilder = StringBuilder()
            stringBuilder.append(item.num_visitors)
            if (item.explain_num > 0) {
                stringBuilder.append("人看过，").append(item.explain_num).append("个商品讲解")
            } else {
                stringBuilder.append("人看过")
            }
            holder.setText(R.id.tvInfo, stringBuilder.toString())

            var bgDrawable: Drawable?
            var text: String?
            if (item.show == 0) {
                bgDrawable = TKUtils.createDrawable(
                    ContextCompat.getColor(context, R.color.text_gray), 0f, 4.dp.toFloat(), 0f, 4.dp.toFloat()
                )
                text = "不展示"
            } else {
                if (item.pay_type == 1) {
                    bgDrawable = TKUtils.createDrawable(
                        ContextCompat.getColor(context, R.color.primary), 0f, 4.dp.toFloat(), 0f, 4.dp.toFloat()
                    )
                    text = "付费观看"
                } else {
                    bgDrawable = TKUtils.createDrawable(
                        Color.parseColor("#FF37D9A3"), 0f, 4.dp.toFloat(), 0f, 4.dp.toFloat()
                    )
                    text = "免费观看"
                }
            }
            holder.setText(R.id.tvTag, text)
            holder.getView<View>(R.id.tvTag).background = bgDrawable
        }
    }

    private fun createEmptyView(): View {
        // Inflated once in initView and handed to the adapter only when a response reports a total
        // of 0.
        val view = layoutInflater.inflate(R.layout.view_empty, null, false)
        val tvText = view.findViewById<TextView>(R.id.tvText)
        view.setBackgroundColor(Color.WHITE)
        tvText.text = "暂无直播回放记录"
        return view
    }

    /**
     * NO_POSITION means no row is waiting for removal; onActivityResult sets it and
     * refreshPendingItem clears it.
     */
    private var pendingPosition = RecyclerView.NO_POSITION

    /**
     * Must match the code passed to startActivityForResult in itemClickListener, or results are
     * ignored.
     */
    private val detailRequestCode = 30210

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with data under this request code is acted on; cancelled or empty
        // results leave the list as it is.
        if (requestCode == detailRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // AlterType 1: the item at Position is handled on the next onResume; 2: it is replaced by the returned one
            val alterType = data.getIntExtra("AlterType", 0)
            val position = data.getIntExtra("Position", RecyclerView.NO_POSITION)
            if (alterType == 1) {
                pendingPosition = position
            } else if (alterType == 2) {
                val item = data.getParcelableExtra<Playback>("Playback")!!
                adapter.setData(position, item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Android delivers onActivityResult before onResume when returning from the detail screen,
        // so a pending removal is applied as soon as the list is shown again.
        refreshPendingItem()
    }

    private fun refreshPendingItem() {
        if (pendingPosition != RecyclerView.NO_POSITION) {
            // Removes the row at the position recorded when it was clicked.
            adapter.removeAt(pendingPosition)
        }
        // Cleared in every case so a later resume does not remove another row.
        pendingPosition = RecyclerView.NO_POSITION
    }

    private fun resetAndLoad(showFullLoading: Boolean) {
        // Sending "0" marks the request as a refresh; onFailed relies on this to decide which
        // indicator to stop.
        requestParams["offset"] = "0"
        loadPlaybacks(showFullLoading)
    }

    private fun loadPlaybacks(showFullLoading: Boolean) {
        var liveData = HttpManager.getInstance().create(Api::class.java).getPlaybackList(requestParams)
        // Only the first load in onCreate adds the full-screen loading transformer; refresh and
        // load-more use the refresh layout's own indicators.
        if (showFullLoading) {
            liveData = liveData.compose(HttpManager.loadingTransformer())
        }
        // The subscription is tied to lifecycleProvider and runs through the scheduler transformer
        // before the callback sees it.
        liveData.compose(HttpManager.schedulerTransformer()).compose(lifecycleProvider.bindToLifecycle()).subscribe(object : ToastResultCallback<ListModel<Playback>>() {
            override fun onFailed(e: Exception) {
                super.onFailed(e)
                // This branches on the offset sent, "0" only for a refresh, while onSuccess
                // branches on the returned offset.
                if (requestParams["offset"]?.toInt() == 0) {
                    refreshLayout.finishRefresh()
                } else {
                    refreshLayout.finishLoadMore()
                }
            }

            override fun onSuccess(result: ListModel<Playback>) {
                // A total of 0 only swaps in the empty view and ends the refresh or load-more. The
                // offset is still stored below.
                if (result.total == 0) {
                    adapter.setEmptyView(emptyView)
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                } else {
                    // A returned offset of 1 is read as the first page and replaces the list; any
                    // other value appends. If a refresh gets back offset 1, the stored "1" is sent
                    // by the next load-more, and a response with offset 2 is appended.
                    if (result.offset == 1) {
                        adapter.setList(result.list)
                        refreshLayout.finishRefresh()
                    } else {
                        adapter.addData(result.list)
                        refreshLayout.finishLoadMore()
                    }
                    // When hasMore is false further load-more is turned off until setNoMoreData is
                    // called again with false.
                    refreshLayout.setNoMoreData(!result.hasMore)
                }
                requestParams.put("offset", result.offset.toString())
            }
        })
    }

    private val refreshListener = object : OnRefreshLoadMoreListener {
        override fun onRefresh(refreshLayout: RefreshLayout) {
            resetAndLoad(showFullLoading = false)
        }

        override fun onLoadMore(refreshLayout: RefreshLayout) {
            // Does not change the offset; it resends the value stored by the last successful
            // response.
            loadPlaybacks(showFullLoading = false)
        }
    }

    private fun initView() {
        refreshLayout = findViewById(R.id.refreshLayout)
        refreshLayout.setOnRefreshLoadMoreListener(refreshListener)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Adds a 10dp gap above every row except the first one.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    return
                }
                outRect.top = 10.dp
            }
        })
        // The adapter and empty view are created here, so initView must run before the first load,
        // whose callbacks use them.
        adapter = PlaybackAdapter()
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(itemClickListener)
        emptyView = createEmptyView()
    }

    /**
     * Property initializers run when the activity is constructed, so this listener and
     * refreshListener already exist when initView registers them in onCreate.
     */
    private val itemClickListener = OnItemClickListener { adapter, _, position ->
        val item = adapter.getItem(position) as Playback
        val bundle = Bundle()
        bundle.putParcelable("Playback", item)
        bundle.putInt("Position", position)
        // Position travels with the item so the result can name the row to update. The result
        // comes back under the same detailRequestCode checked in onActivityResult.
        ActivityUtils.startActivityForResult(bundle, this, PlaybackDetailActivity::class.java, detailRequestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // live_id and wid are put in once and stay in requestParams for every later page and
        // refresh.
        requestParams.put("live_id", LiveDataHolder.liveId)
        requestParams.put("wid", LiveDataHolder.wid)
        initView()
        resetAndLoad(showFullLoading = true)
    }
}
