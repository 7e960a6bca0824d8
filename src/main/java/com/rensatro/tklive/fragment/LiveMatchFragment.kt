/*
 * Shows a live-streaming contest screen: the host's own ranking and a countdown from an
 * ActivityInfo, the top three ranks in fixed podium views, and every later rank in a paged list.
 * Requests go out with a shared params map whose "offset" entry each response advances and
 * refresh() resets to "0". A response whose offset is 1 is treated as the first page: it is split
 * by splitRanks into podium and list, and other pages are appended. After each load the measured
 * heights decide whether the header AppBarLayout may be dragged. The host learns of rule clicks
 * and countdown end through Callback.
 */
package com.rensatro.tklive.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.FragmentLiveMatchBinding
import com.rensatro.tklive.dialog.UserInfoDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ActivityInfo
import com.rensatro.tklive.model.ActivityRank
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.view.CustomLoadMoreView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

/**
 * desc : 直播竞赛详情
 */
class LiveMatchFragment : BaseFragment() {

    private lateinit var binding: FragmentLiveMatchBinding

    fun refresh() {
        params["offset"] = "0"
        loadRanks()
    }

    fun showActivity(result: ActivityInfo) {
        bindActivityState(result)
        bindAnchor(result)
    }

    private fun bindActivityState(info: ActivityInfo) {
        // An ended activity shows a fixed end-time summary instead of the countdown; otherwise the
        // countdown is restarted on every call.
        if (info.activity.is_over) {
            binding.tvEndTip.text = "活动已结束"
            binding.tvFinishInfo.text = "截止到${info.activity.end_time_txt}的排名情况"
            binding.tvFinishInfo.visibility = View.VISIBLE
            binding.viewCountdown.visibility = View.GONE
        } else {
            binding.tvEndTip.text = "距结束还有"
            binding.tvFinishInfo.visibility = View.GONE
            binding.viewCountdown.visibility = View.VISIBLE
            binding.viewCountdown.setOnCountdownEndListener {
                listener?.onCountdownEnd()
            }
            // end_time is scaled by 1000 before the server time is subtracted, so the countdown
            // gets the time remaining until the end.
            binding.viewCountdown.start(info.activity.end_time * 1000 - AppUtils.getServerTime())
        }
    }

    private fun bindAnchor(info: ActivityInfo) {
        // 头像
        Glide.with(this).load(info.anchor.thumb_pic)
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar)
            .into(binding.ivAvatarSelf)
        // 昵称
        binding.tvNameSelf.text = AppUtils.ellipsize(info.anchor.name, 6)
        // 单位
        binding.tvUnitSelf.text = info.unit
        // 助力值
        binding.tvValueSelf.text = info.assistance
        // 排名
        binding.tvRankSelf.text = if (info.rank == 0) "未上榜" else "第${info.rank}名"
        binding.tvRankSelf.background =
            AppUtils.createRoundRectDrawable(Color.parseColor("#fadb14"), DimenUtils.dp2px(2).toFloat())
    }

    /**
     * Set by the host through setListener; while it is null, rule clicks and countdown end are
     * ignored.
     */
    private var listener: Callback? = null

    fun setListener(listener: Callback) {
        this.listener = listener
    }

    /**
     * The array is expected to hold exactly three slots, as splitRanks builds it; slots may be
     * null when fewer than three ranks exist.
     */
    private fun bindTopRanks(ranks: Array<ActivityRank?>, unit: String) {
        bindRankItem(1, ranks[0], unit)
        bindRankItem(2, ranks[1], unit)
        bindRankItem(3, ranks[2], unit)
    }

    @SuppressLint("SetTextI18n")
    private fun bindRankItem(position: Int, rank: ActivityRank?, unit: String) {
        val tvName: TextView
        val tvNum: TextView
        val ivAvatar: ImageView
        val ivLiveTag: ImageView
        // Positions 1 and 2 pick the first and second podium views; any other value falls back to
        // the third.
        when (position) {
            1 -> {
                tvName = binding.tvNameFirst
                tvNum = binding.tvNumFirst
                ivAvatar = binding.ivAvatarFirst
                ivLiveTag = binding.ivLiveTagFirst
            }
            2 -> {
                tvName = binding.tvNameSecond
                tvNum = binding.tvNumSecond
                ivAvatar = binding.ivAvatarSecond
                ivLiveTag = binding.ivLiveTagSecond
            }
            else -> {
                tvName = binding.tvNameThird
                tvNum = binding.tvNumThird
                ivAvatar = binding.ivAvatarThird
                ivLiveTag = binding.ivLiveTagThird
            }
        }
        // A null rank shows the number as "0" plus the unit, and clears name, avatar, tag and
        // live badge that an earlier load may have shown.
        if (rank != null) {
            tvName.text = AppUtils.ellipsize(rank.anchor.name, 6)
            tvNum.text = "${rank.assistance} $unit"
            Glide.with(this).load(rank.anchor.thumb_pic).placeholder(R.mipmap.default_avatar1).into(ivAvatar)
            // The rank is stored on the avatar so ClickListener can open the matching user's info
            // dialog.
            ivAvatar.tag = rank
            if (rank.is_live) {
                Glide.with(this).asGif().load(R.mipmap.gif_live_ing).into(ivLiveTag)
                ivLiveTag.visibility = View.VISIBLE
            } else {
                ivLiveTag.visibility = View.GONE
            }
        } else {
            tvNum.text = "0 $unit"
            tvName.text = ""
            Glide.with(this).clear(ivAvatar)
            ivAvatar.tag = null
            ivLiveTag.visibility = View.GONE
        }
    }

    /**
     * 规则按钮点击回调
     * 倒计时结束回调
     */
    interface Callback {
        fun onRulerClick()
        fun onCountdownEnd()
    }

    private lateinit var adapter: LiveMatchAdapter
    /**
     * Request parameters reused by every page load; "offset" is rewritten after each successful
     * response.
     */
    private lateinit var params: MutableMap<String, String?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The contest id comes from the "id" argument that newInstance stores.
        params = LiveDataHolder.commonParams()
        params["aid"] = arguments?.getString("id")
        params["offset"] = "0"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLiveMatchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStop() {
        // The countdown is stopped when the fragment leaves the screen; it only starts again when
        // showActivity is called.
        binding.viewCountdown.stop()
        super.onStop()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first load runs here, after onViewCreated has created the adapter that the response
        // callback uses.
        loadRanks()
    }

    private fun loadRanks() {
        HttpManager.getInstance().create(Api::class.java)
            .getActivityRank(params)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<ActivityRank>>() {
                override fun onResult(
                    isSuccess: Boolean,
                    result: ListModel<ActivityRank>?,
                    e: Exception?
                ) {
                    super.onResult(isSuccess, result, e)
                    if (isSuccess) {
                        // On success the result is assumed non-null; a null would throw here.
                        result!!
                        // The list only holds ranks after the top three, so it is made visible
                        // when more than three ranks exist; a successful load never hides it
                        // again.
                        if (result.total > 3) {
                            binding.recyclerView.visibility = View.VISIBLE
                        }
                        // Example: a first page of 10 ranks fills the three podium views and puts
                        // the other 7 in the list; later pages only append.
                        if (result.offset == 1) {
                            val pair = splitRanks(result.list)
                            bindTopRanks(pair.first, result.unit)
                            adapter.updateData(pair.second, result.unit)
                            // On the first page, load-more is switched off when the rows do not
                            // fill the screen.
                            adapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                        } else {
                            adapter.addData(result.list)
                        }
                        if (result.hasMore) {
                            adapter.loadMoreModule.loadMoreComplete()
                        } else {
                            // Passing false keeps the end view visible, so the "only top 100" note
                            // appears under the last row.
                            adapter.loadMoreModule.loadMoreEnd(false)
                        }
                        // The next request sends the offset returned by this one.
                        params["offset"] = result.offset.toString()
                        // Heights are read in a post so they reflect the new layout. Example:
                        // header 600 px plus list 300 px is 900 px; in a 1000 px container
                        // dragging is turned off, because the content already fits.
                        binding.recyclerView.post {
                            val headerHeight = with(binding.viewHeader) { height }
                            val listHeight = headerHeight + with(binding.recyclerView) { height }
                            draggable = listHeight > with(binding.viewContainer) { height }
                        }
                    } else {
                        // With no rows yet, a failed load hides the list; otherwise the load-more
                        // footer shows a failure state.
                        if (adapter.itemCount == 0) {
                            binding.recyclerView.visibility = View.GONE
                        } else {
                            adapter.loadMoreModule.loadMoreFail()
                        }
                    }
                }

            })
    }

    /**
     * Splits the ranks by index: indices 0 to 2 go into a three-slot array, the rest into the
     * list. Example: 5 ranks give [r0, r1, r2] and [r3, r4]; 2 ranks give [r0, r1, null] and an
     * empty list.
     */
    private fun splitRanks(list: List<ActivityRank>): Pair<Array<ActivityRank?>, List<ActivityRank>> {
        val ranks = arrayOfNulls<ActivityRank>(3)
        val remains = arrayListOf<ActivityRank>()
        list.forEachIndexed { index, activityRank ->
            when (index) {
                0 -> ranks[0] = activityRank
                1 -> ranks[1] = activityRank
                2 -> ranks[2] = activityRank
                else -> remains.add(activityRank)
            }
        }
        return Pair(ranks, remains)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnRuler.background = AppUtils.createStrokeDrawable(
            ContextCompat.getColor(requireContext(), R.color.purple), DimenUtils.dp2px(5).toFloat(),
            Color.parseColor("#FFB28CFF"), DimenUtils.dp2px(1)
        )
        binding.recyclerView.background =
            AppUtils.createRoundRectDrawable(Color.parseColor("#80FFFFFF"), DimenUtils.dp2px(8).toFloat())
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every row except the last adapter position gets an 8 dp top gap.
                if (parent.getChildAdapterPosition(view) != parent.adapter!!.itemCount - 1) {
                    outRect.top = DimenUtils.dp2px(8)
                }
            }

        })
        adapter = LiveMatchAdapter()
        binding.recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // A list row opens the user info dialog for that row's anchor.
            UserInfoDialog.show(item.anchor.xuid, childFragmentManager)
        }
        adapter.loadMoreModule.setOnLoadMoreListener(loadMoreListener)
        adapter.loadMoreModule.loadMoreView = CustomLoadMoreView().apply {
            setText("仅展示前100名主播")
            setTextSize(11f)
            setTextColor(ColorUtils.setAlphaComponent(Color.BLACK, 73))
        }
        // The behavior is read in a post because it may not yet be attached to the header's layout
        // params at this point.
        binding.viewHeader.post {
            (binding.viewHeader.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
                if (it is AppBarLayout.Behavior) {
                    it.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                            // Reads the flag set after each load, so the drag check follows the
                            // latest content height.
                            return draggable
                        }
                    })
                }
            }
        }
        binding.btnRuler.setOnClickListener(clickListener)
        binding.btnMore.setOnClickListener(clickListener)
        binding.ivAvatarFirst.setOnClickListener(clickListener)
        binding.ivAvatarSecond.setOnClickListener(clickListener)
        binding.ivAvatarThird.setOnClickListener(clickListener)
    }

    /**
     * Scrolling to the list end requests the next page with the offset saved by the previous
     * response.
     */
    private val loadMoreListener = OnLoadMoreListener {
        loadRanks()
    }

    private class LiveMatchAdapter : BaseQuickAdapter<ActivityRank, BaseViewHolder>(
        R.layout.adapter_live_match, null
    ), LoadMoreModule {

        /**
         * One unit string is used for all rows; it is replaced on each first-page load.
         */
        private var unit = ""

        override fun convert(helper: BaseViewHolder, item: ActivityRank) {
            // Backgrounds are created only when a recycled row has none, so rebinding does not
            // rebuild them.
            if (helper.itemView.background == null) {
                helper.itemView.background =
                    AppUtils.createRoundRectDrawable(Color.parseColor("#40ffffff"), DimenUtils.dp2px(4).toFloat())
            }
            if (helper.getView<View>(R.id.tvRank).background == null) {
                helper.getView<View>(R.id.tvRank).background = AppUtils.createCornerRadiiDrawable(
                    Color.parseColor("#fadb14"),
                    DimenUtils.dp2px(4).toFloat(), 0f,
                    DimenUtils.dp2px(8).toFloat(), 0f
                )
            }
            // List rows start after the podium. Example: adapter position 0 shows rank 4 (3 + 0 +
            // 1).
            helper.setText(R.id.tvRank, (3 + helper.adapterPosition + 1).toString())
            helper.setText(R.id.tvName, item.anchor.name)
            Glide.with(helper.itemView).load(item.anchor.thumb_pic)
                .placeholder(R.mipmap.default_avatar)
                .error(R.mipmap.default_avatar)
                .into(helper.getView<ImageView>(R.id.ivAvatar))
            helper.setText(R.id.tvUnit, unit)
            helper.setText(R.id.tvValue, item.assistance)
            // The live badge is hidden for anchors not streaming; the GIF is still loaded into it.
            helper.setGone(R.id.ivLiveIng, !item.is_live)
            Glide.with(helper.itemView)
                .asGif()
                .load(R.mipmap.gif_live_ing)
                .into(helper.getView<ImageView>(R.id.ivLiveIng))
        }

        /**
         * Replaces every row with a first page and stores the unit shown on each row.
         */
        fun updateData(list: List<ActivityRank>, unit: String) {
            super.setList(list)
            this.unit = unit
        }

    }

    companion object {

        /**
         * Builds the fragment with the contest id that onCreate copies into the request
         * parameters.
         */
        fun newInstance(id: String): LiveMatchFragment {
            val fragment = LiveMatchFragment()
            val bundle = Bundle()
            bundle.putString("id", id)
            fragment.arguments = bundle
            return fragment
        }

    }

    private val clickListener = ClickListener()

    /**
     * Read by the AppBarLayout drag callback; true until the first load measures the content.
     */
    private var draggable = true

    private inner class ClickListener : SafeClickListener() {

        override fun onSafeClick(v: View) {
            when (v) {
                // Forwards the rule button to the host callback.
                binding.btnRuler -> { // 规则说明
                    listener?.onRulerClick()
                }
                binding.btnMore -> { // 更多
                    // The more button posts an event with value true through EventBus.
                    EventBus.obtain(AppConstants.EVENT_SHOW_RULER).apply { setValue(true) }.post()
                }
                binding.ivAvatarFirst,
                binding.ivAvatarSecond,
                binding.ivAvatarThird -> { // 用户信息
                    val tag = v.tag
                    // A null tag means that podium slot has no rank, so the click does nothing.
                    if (tag != null) {
                        UserInfoDialog.show((tag as ActivityRank).anchor.xuid, childFragmentManager)
                    }
                }
            }
        }

    }

}
