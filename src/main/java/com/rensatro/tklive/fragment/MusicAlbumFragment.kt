/*
 * Shows the songs of one album as a paged list and reaches the player only through EventBus. A
 * load posts a MusicPlay state of type 0 with the current offset. The reply comes back in onEvent,
 * which replaces or appends the page, updates the play-all button, and keeps offset, hasMore and
 * totalCount. The play-all button and row taps post type 1 states that carry the loaded list and a
 * start position. setAlbumId only marks a reload, which runs the next time the fragment is shown.
 * onEvent also receives favorite results and current-song changes.
 */
package com.rensatro.tklive.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.EventTag
import com.rensatro.tklive.activity.pusher.MusicPlayPresenter
import com.rensatro.tklive.adapter.MusicAdapter
import com.rensatro.tklive.common.RecycleViewItemDivider
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Music
import com.rensatro.tklive.util.ListUtils
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.request.RequestParams
import com.wxbocai.live.R

/**
 * 主要功能：展示音乐列表
 */
@SuppressLint("SetTextI18n")
class MusicAlbumFragment : BaseFragment(), EventSubscriber {
    /**
     * Assigned in onViewCreated; onEvent and the click listeners use it after that point.
     */
    private lateinit var adapter: MusicAdapter
    // 无数据页面
    private lateinit var emptyView: ListUtils.ListEmpty
    // 全部播放
    private lateinit var playButton: TextView
    // 分割线
    private lateinit var dividerView: View

    // 当前请求的专辑id
    private var albumId = "0"
    // 页码
    private var offset = 0
    // 是否还有更多
    private var hasMore = false
    // 总计
    private var totalCount = 0
    // 是否需要重新加载
    private var needsReload = false

    // 播放按钮点击处理
    private val playClickListener = object : SafeClickListener() {
        // Plays the loaded list from position 0. It passes the paging state along with the list,
        // so whoever handles the event knows where loading stopped.
        override fun onSafeClick(v: View) {
            if (v == playButton) {
                val poster = EventBus.obtain(EventTag.MusicPlay)
                poster.setValues(
                    MusicPlayPresenter.MusicPlayState(albumId,
                    1, offset, hasMore, totalCount, adapter.data, 0
                ))
                poster.post()
            }
        }
    }

    // 单个歌曲播放处理
    private val itemClickListener = OnItemClickListener { _, _, position ->
        val poster = EventBus.obtain(EventTag.MusicPlay)
        // Same as play-all, but starts at the tapped row.
        poster.setValues(MusicPlayPresenter.MusicPlayState(albumId,
                1, offset, hasMore, totalCount, adapter.data, position
            ))
        poster.post()
    }

    // 点击收藏
    private val childClickListener = MusicFavoriteClickListener

    // 加载更多监听
    private val loadMoreListener = OnLoadMoreListener {
        // Asks for the next page, using the offset from the last reply.
        loadMusic(false)
    }

    private fun loadMusic(firstLoad: Boolean) {
        // A type 0 state is a load request for the page after offset. isLoadFailed is false on a
        // first load and true for a load-more request. The two cases also pass different
        // RequestParams.
        val state = MusicPlayPresenter.MusicPlayState(albumId, 0, offset)
        state.isLoadFailed = !firstLoad
        val poster = EventBus.obtain(EventTag.MusicPlay)
        poster.setValues(state, if (firstLoad) RequestParams.create("") else RequestParams.DEFAULT)
        poster.post()
    }

    fun setAlbumId(newAlbumId: String) {
        // "favorite" always marks a reload, even when it is already the current id. Any other id
        // marks a reload only when it differs from the current one. For example, going from "0" to
        // "3" sets true, and calling again with "3" sets false.
        needsReload = if (TextUtils.equals(newAlbumId, "favorite")) {
            true
        } else {
            !TextUtils.equals(newAlbumId, albumId)
        }
        this.albumId = newAlbumId
    }

    /**
     * The text uses totalCount, so the field must be set before this is called with true, as
     * onEvent does.
     */
    private fun updatePlayButton(show: Boolean) {
        if (!show) {
            playButton.visibility = View.GONE
            dividerView.visibility = View.GONE
        } else {
            playButton.text = "播放全部${totalCount}首"
            playButton.visibility = View.VISIBLE
            dividerView.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the first load 300 ms later. playButton exists here because onViewCreated runs
        // before onActivityCreated.
        playButton.postDelayed({
            loadMusic(true)
        }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribes this fragment to all three tags that onEvent handles.
        val musicPlay = EventBus.observe(EventTag.MusicPlay)
        musicPlay.register(this)
        musicPlay.bind(this)
        val setMusicFavorite = EventBus.observe(EventTag.SetMusicFavorite)
        setMusicFavorite.register(this)
        setMusicFavorite.bind(this)
        val currentMusicChanged = EventBus.observe(EventTag.CurrentMusicChanged)
        currentMusicChanged.register(this)
        currentMusicChanged.bind(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_music_album, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only when the fragment becomes visible with a reload pending. It resets offset,
        // hides the button and clears the old album's rows and empty view before loading page one
        // of the new album.
        if (!hidden && needsReload) {
            needsReload = false
            offset = 0
            updatePlayButton(false)
            adapter.removeEmptyView()
            adapter.setList(null)
            playButton.postDelayed({
                loadMusic(true)
            }, 300)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView =
            ListUtils.ListEmpty.Builder(requireContext()).setEmptyContent("暂无歌曲", R.mipmap.img_commodity_empty).build()
        dividerView = view.findViewById(R.id.viewDivider)
        playButton = view.findViewById(R.id.btnPlay)
        playButton.setOnClickListener(playClickListener)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = MusicAdapter()
        recyclerView.adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener(loadMoreListener)
        // Load-more is not triggered when the first page does not fill the screen.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.setOnItemClickListener(itemClickListener)
        adapter.setOnItemChildClickListener(childClickListener)
        val itemDivider = RecycleViewItemDivider(
            context, LinearLayoutManager.VERTICAL, 2,
            ContextCompat.getColor(requireContext(), R.color.split_line)
        )
        itemDivider.setMargin(
            DimenUtils.dp2px(15), DimenUtils.dp2px(15)
        )
        // Rows get 15dp side margins and no divider after the last row.
        itemDivider.setDrawLastDivider(false)
        recyclerView.addItemDecoration(itemDivider)
        updatePlayButton(false)
    }

    override fun onEvent(event: EventMessage) {
        if (event.isTag(EventTag.MusicPlay)) {
            val state = event.findValue(MusicPlayPresenter.MusicPlayState::class.java)
            // A reply for an album that is no longer shown is dropped.
            if (state.type == 0 && !state.isAutoLoad && TextUtils.equals(state.albumId, albumId)) {
                if (event.isSuccess()) {
                    val pageData = event.findProcessedValue(MusicListTypeToken().type) as ListModel<Music>
                    // A total of 0 clears the list and shows the no-data empty view; the
                    // failed-load branch below passes true as the first argument instead.
                    if (pageData.total == 0) {
                        adapter.setList(null)
                        adapter.setEmptyView(emptyView.getEmptyView(false, false))
                        return
                    }
                    totalCount = pageData.total
                    updatePlayButton(true)
                    // The reply's offset of 1 marks the first page, which replaces the list; later
                    // pages are appended. The stored offset is sent with the next request.
                    if (pageData.offset == 1) {
                        adapter.setList(pageData.list)
                        adapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                    } else {
                        adapter.addData(pageData.list)
                    }
                    if (pageData.hasMore) {
                        adapter.loadMoreModule.loadMoreComplete()
                    } else {
                        adapter.loadMoreModule.loadMoreEnd(false)
                    }
                    offset = pageData.offset
                    hasMore = pageData.hasMore
                } else if (adapter.data.isEmpty()) {
                    adapter.setEmptyView(emptyView.getEmptyView(true, false))
                } else {
                    adapter.loadMoreModule.loadMoreFail()
                }
            } else if (state.type == 1) {
                // Type 1 states are played states. They are not filtered by album here; only an
                // empty albumId is ignored.
                if (state.albumId.isEmpty()) return
                adapter.updatePlaying(state.position)
            }
        } else if (event.isTag(EventTag.SetMusicFavorite)) {
            // Only favorite events tagged 1 are handled, which is what MusicFavoriteClickListener
            // posts. The Boolean is the state before the click, so this stores the toggled value,
            // or keeps that state and shows it again when the request failed.
            if (event.findValue(Int::class.javaObjectType) as Int == 1) {
                val music = event.findValue(Music::class.java)
                val collected = event.findValue(Boolean::class.javaObjectType)
                music.collected = if (event.isSuccess) !collected else collected
                if (!event.isSuccess) adapter.notifyDataSetChanged()
            }
        } else if(event.isTag(EventTag.CurrentMusicChanged)) {
            // The event carries an album id and a position; only a matching album updates the
            // highlighted row.
            if (TextUtils.equals(event.findValue(String::class.java), albumId)) {
                adapter.updatePlaying(event.findValue(Int::class.javaObjectType) as Int)
            }
        }
    }
}
