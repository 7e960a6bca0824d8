/*
 * Shows a grid of music albums with a full-width favorites entry at the front, and a search mode
 * that swaps the grid for a vertical list of matching songs. Album rows come from the album list
 * request, and the favorites entry is built from JSON in the response's info field. Play and
 * favorite actions go out as EventBus posts. onEvent receives them back, updates playingAlbumId or
 * playingMusicIndex, and rebinds the affected rows. The host learns of album taps and search
 * opening or closing through OnAlbumActionListener. musicAdapter is created only when search first
 * opens, so the song-list paths that use it with !! depend on that having happened.
 */
package com.rensatro.tklive.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.gson.JsonParser

import com.rensatro.tklive.EventTag
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.pusher.MusicPlayPresenter
import com.rensatro.tklive.activity.pusher.MusicPlayPresenter.MusicPlayState
import com.rensatro.tklive.adapter.MusicAdapter
import com.rensatro.tklive.common.RecycleViewItemDivider
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.common.RoundOutlineProvider
import com.rensatro.tklive.databinding.FragmentMusicAlbumListBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.util.ListUtils
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Music
import com.rensatro.tklive.model.MusicAlbum
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

class MusicAlbumListFragment : BaseFragment(), EventSubscriber {

    /**
     * Implemented by the host and attached with setListener; all calls go through a nullable
     * reference, so they are skipped until a listener is set.
     */
    interface OnAlbumActionListener {
        fun onAlbumClick(album: MusicAlbum)
        fun onSearchClosed()
        fun onSearchOpened()
    }

    private lateinit var binding: FragmentMusicAlbumListBinding
    private lateinit var albumAdapter: Adapter
    private var musicAdapter: MusicAdapter? = null
    private lateinit var listEmpty: ListUtils.ListEmpty

    private var listener: OnAlbumActionListener? = null

    /**
     * Id of the album row flagged as playing; seeded from MusicPlayPresenter before the albums
     * load and replaced by updatePlayingAlbum.
     */
    private var playingAlbumId: String? = null
    /**
     * Position in musicAdapter of the song shown as playing, or -1 when none; reset on each search
     * because the results replace the list.
     */
    private var playingMusicIndex = -1

    /**
     * Both subscriptions are tied to the fragment lifecycle and delivered to onEvent, including
     * the posts this fragment sends itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.register(EventTag.SetMusicFavorite).apply {
            bindLifecycle(this@MusicAlbumListFragment)
            setSubscriber(this@MusicAlbumListFragment)
        }
        EventBus.register(EventTag.PlayMusic).apply {
            bindLifecycle(this@MusicAlbumListFragment)
            setSubscriber(this@MusicAlbumListFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View  {
        binding = FragmentMusicAlbumListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listEmpty = ListUtils.ListEmpty.Builder(requireContext())
            .setEmptyHint("还没有收录这首歌", R.mipmap.img_empty_search)
            .build()

        binding.viewSearch.etSearch.hint = "搜索歌曲、歌手"
        binding.viewSearch.etSearch.addTextChangedListener(searchTextWatcher)
        binding.viewSearch.btnSearch.setOnClickListener(searchClickListener)

        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Three columns; position 0, where loadAlbums puts the favorites entry, spans all three
        // and every other row takes one.
        binding.recyclerView.layoutManager = GridLayoutManager(context, 3).apply {
            setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) 3 else 1
                }
            })
        }

        binding.recyclerView.adapter = Adapter().apply {
            albumAdapter = this

            setOnItemClickListener(albumItemClickListener)
            setOnItemChildClickListener(albumChildClickListener)
        }

        // Read before loadAlbums so the response handler can flag the playing album while it
        // builds the rows.
        playingAlbumId = MusicPlayPresenter.getPlayingAlbumId()
        loadAlbums()
    }

    fun setListener(listener: OnAlbumActionListener) {
        this.listener = listener
    }

    private fun loadAlbums() {
        HttpManager.getInstance().create(Api::class.java).getMusicAlbumList("")
            .compose(getLifecycleProvider().bindToLifecycle())
            .compose(HttpManager.applySchedulers())
            .subscribe(object :
                ToastErrorCallback<ListModel<MusicAlbum>>() {
                override fun onSuccess(result: ListModel<MusicAlbum>) {
                    val info = result.info
                    // The parsing expects info to be a JSON object with total and title; these
                    // fill the favorites entry.
                    val json = JsonParser.parseString(info)
                    val obj = json.asJsonObject
                    val total = obj.get("total").asInt
                    val title = obj.get("title").asString
                    val albumList = result.list
                    // Inserting at index 0 puts favorites in the slot that the span lookup and
                    // convert treat as special.
                    albumList.add(
                        0,
                        MusicAlbum("favorite", "", title, total, "")
                    )
                    // Only the first album whose id matches is flagged, because the loop breaks on
                    // that match.
                    for (album in albumList) {
                        if (TextUtils.equals(album.id, playingAlbumId)) {
                            album.isPlaying = true
                            break
                        }
                    }
                    // addData appends to existing data; this runs once per view creation from
                    // onViewCreated.
                    albumAdapter.addData(albumList)
                }
            })
    }

    private fun searchMusic(key: String) {
        HttpManager.getInstance().create(Api::class.java).searchMusic(key)
            .compose(getLifecycleProvider().bindToLifecycle())
            .compose(HttpManager.applySchedulers())
            .compose(HttpManager.showLoading("  搜索中...  "))
            .subscribe(object :
                ToastResultCallback<ListModel<Music>>() {
                override fun onSuccess(result: ListModel<Music>) {
                    // musicAdapter exists here because the search click calls
                    // toggleSearchView(true) before searchMusic.
                    if (result.list.isEmpty()) {
                        musicAdapter!!.setList(null)
                        musicAdapter!!.setEmptyView(listEmpty.getEmptyView(false, false))
                    } else {
                        musicAdapter?.setList(result.list)
                        // Turns off load-more when the results do not fill the visible page.
                        musicAdapter?.loadMoreModule?.checkDisableLoadMoreIfNotFullPage()
                    }
                }
            })
    }

    private val searchClickListener = object :
        SafeClickListener() {
        override fun onSafeClick(v: View) {
            if (v == binding.viewSearch.btnSearch) {
                val manager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                // Has to run before searchMusic so the song adapter exists when the response
                // arrives.
                toggleSearchView(true)
                listener?.onSearchOpened()

                val key = binding.viewSearch.etSearch.text.toString()
                searchMusic(key)
                // Cleared because the new results replace the list that the old index pointed
                // into.
                playingMusicIndex = -1
            }
        }
    }

    private val searchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The search button shows only while the field has text.
            binding.viewSearch.btnSearch.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
            // Closes search only when the text became empty by removal, for example deleting the
            // last character gives before=1, count=0; an empty-to-empty change has before=0,
            // count=0 and does nothing.
            if (TextUtils.isEmpty(s) && before > count) {
                toggleSearchView(false)
                listener?.onSearchClosed()
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Clearing non-empty text triggers the watcher, which switches back to the album grid and
     * calls onSearchClosed.
     */
    fun clearSearch() {
        binding.viewSearch.etSearch.setText(null)
        binding.viewSearch.etSearch.clearFocus()
    }

    private class Adapter : BaseQuickAdapter<MusicAlbum, BaseViewHolder>(R.layout.adapter_music_album) {
        /**
         * Worked out once, on the first holder, as the column width. With a 1080 px list and 24 px
         * spacing that is (1080 - 2*24) / 3 = 344 px, so covers come out square. Later width
         * changes are not picked up.
         */
        private var coverHeight = 0
        private val itemSpacing = DimenUtils.dp2px(8)

        init {
            // Registers btnPlay so its taps reach albumChildClickListener rather than the item
            // click.
            addChildClickViewIds(R.id.btnPlay)
        }

        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            super.onItemViewHolderCreated(viewHolder, viewType)

            if (coverHeight == 0) {
                val columnCount = (recyclerView.layoutManager as GridLayoutManager).spanCount
                coverHeight = (recyclerView.width - (columnCount - 1) * itemSpacing) / columnCount
            }

            val viewCover: View = viewHolder.getView(R.id.viewCover)
            viewCover.layoutParams.height = coverHeight
            viewCover.outlineProvider = RoundOutlineProvider(itemSpacing)
            viewCover.clipToOutline = true

            val btnPlay: View = viewHolder.getView(R.id.btnPlay)
            btnPlay.background = AppUtils.createRoundRectDrawable(Color.parseColor("#50FFFFFF"), DimenUtils.dp2px(30).toFloat())
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)

            // Adds the spacing decoration when the adapter is attached.
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    // Every position except 1, 4, 7 and so on gets right spacing. Because position
                    // 0 fills the first row, those are the left-hand cells of the following rows.
                    if (position % 3 != 1) {
                        outRect.right = itemSpacing
                    }
                    // Bottom padding goes on the last item only when it is not also the favorites
                    // entry at position 0.
                    if (position != 0 && position == parent.adapter!!.itemCount - 1) {
                        outRect.bottom = DimenUtils.dp2px(20)
                    }
                }
            })
        }

        override fun convert(holder: BaseViewHolder, item: MusicAlbum) {
            // Position 0 is drawn as favorites, with a flat color and icon in place of a loaded
            // cover.
            if (holder.adapterPosition == 0) {
                holder.getView<View>(R.id.viewCover)
                    .setBackgroundColor(Color.parseColor("#FF5C64"))
                holder.setImageResource(R.id.ivIcon, R.mipmap.icon_favorite)
                holder.setText(R.id.tvName, item.name)
            } else {
                Glide.with(holder.itemView)
                    .load(item.icon)
                    .placeholder(R.drawable.default_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .into(holder.getView<ImageView>(R.id.ivCover))
                holder.setText(R.id.tvName, item.name)
            }

            // Both branches set the image, because recycled holders would otherwise keep a stale
            // playing or idle tag.
            if (item.isPlaying) {
                Glide.with(holder.itemView)
                    .asGif()
                    .load(R.mipmap.icon_playing)
                    .into(holder.getView<ImageView>(R.id.ivPlayTag))
            } else {
                holder.getView<ImageView>(R.id.ivPlayTag)
                    .setImageResource(R.mipmap.icon_play_arc)
            }
        }

    }

    /**
     * Switches between the album grid and the song list, keeping both lists' data; the song list
     * is set up on first use.
     */
    private fun toggleSearchView(show: Boolean) {
        if (show) {
            // 首次加载列表
            if (musicAdapter == null) {
                (binding.recyclerView1.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
                binding.recyclerView1.layoutManager = LinearLayoutManager(context)
                binding.recyclerView1.adapter = MusicAdapter().apply {
                    setOnItemChildClickListener(musicChildClickListener)
                    setOnItemClickListener(musicItemClickListener)
                    musicAdapter = this
                }
                // Added inside the null check so repeated searches do not stack dividers.
                binding.recyclerView1.addItemDecoration(
                    RecycleViewItemDivider(
                        context,
                        LinearLayoutManager.VERTICAL,
                        2,
                        ContextCompat.getColor(requireContext(), R.color.split_line)
                    ).apply {
                        setShowLastDivider(false)
                        setMargin(DimenUtils.dp2px(15), DimenUtils.dp2px(15))
                    }
                )
            }

            binding.recyclerView.visibility = View.GONE
            binding.recyclerView1.visibility = View.VISIBLE
        } else {
            binding.recyclerView1.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    private val albumItemClickListener =
        OnItemClickListener { adapter, view, position ->
            val album = adapter.getItem(position) as MusicAlbum
            listener?.onAlbumClick(album)
        }

    private val albumChildClickListener = OnItemChildClickListener {
            adapter, view, position ->
        val album = adapter.getItem(position) as MusicAlbum
        // Tapping play on the album already playing only shows a toast. Otherwise it posts a type
        // 2 play request, which onEvent settles once a processed result comes back.
        if (album.isPlaying) {
            ToastUtils.showShort("正在播放当前歌单")
        } else {
            EventBus.newPoster(EventTag.PlayMusic).run {
                setValues(MusicPlayState(album.id, 2, 0))
                send()
            }
        }
    }

    private val musicItemClickListener =
        OnItemClickListener { adapter, view, position ->
            val music = adapter.getItem(position) as Music
            EventBus.newPoster(EventTag.PlayMusic).run {
                // Plays one song as a one-item list with an empty album id. onEvent takes the
                // song-row path for this and finds the row with indexOf, which uses Music.equals.
                setValues(MusicPlayState("", 1, 0, false, 1, mutableListOf(music), 0))
                send()
            }
        }

    private val musicChildClickListener = OnItemChildClickListener {
            adapter, view, position ->
        val eventType = EventTag.SetMusicFavorite
        val busTransaction = EventBus.get(eventType)
        // Ignores taps while an earlier favorite request on this tag is still processing, so only
        // one request is in flight at a time.
        if (busTransaction.isProcessing()) {
            return@OnItemChildClickListener
        }

        val music = adapter.getItem(position) as Music
        val ivFavorite = view.findViewById<ImageView>(R.id.ivFavoriteTag)
        // The icon flips right away, before the request result is known.
        ivFavorite.setImageResource(if (music.collected) R.mipmap.icon_unlike else R.mipmap.icon_like)

        val newParams = hashMapOf<String, String>().apply {
            put("title", music.title)
            put("author", music.author)
            put("thumbnail", music.thumbnail)
            put("url", music.url)
            put("source", music.code.toString())
            // Action is "2" when the song is currently collected and "1" otherwise.
            put("action", if (music.collected) "2" else "1")
        }

        EventBus.newPoster(eventType).run {
            // Sends the state from before the tap, plus origin 0, so onEvent can restore or invert
            // it when the result arrives.
            setValues(newParams, music, music.collected, 0)
            send()
        }

        // The flag is flipped locally at once; onEvent then sets it again from the posted pre-tap
        // value.
        music.collected = !music.collected
    }

    /**
     * Clears the flag on the old playing album, but only when it differs from the new one, and
     * sets it on the new album, rebinding each changed row. With "a" playing and "b" requested,
     * row a turns off and row b turns on. When the id is the same, only the set branch runs.
     */
    private fun updatePlayingAlbum(albumId: String) {
        val albumList = albumAdapter.data
        for (i in albumList.indices) {
            val album = albumList[i]
            if (playingAlbumId != null && !TextUtils.equals(
                    playingAlbumId,
                    albumId
                ) && TextUtils.equals(album.id, playingAlbumId)
            ) {
                album.isPlaying = false
                albumAdapter.setData(i, album)
            } else if (TextUtils.equals(album.id, albumId)) {
                album.isPlaying = true
                albumAdapter.setData(i, album)
            }
        }
        playingAlbumId = albumId
    }

    override fun onEvent(msg: EventMessage) {
        if (msg.isTag(EventTag.PlayMusic)) {
            val play = msg.findValue(
                MusicPlayState::class.java)
            // Type 1 is a direct play request. Type 2 is an album play whose song list arrives as
            // a processed value.
            if (play.type == 1) {
                if (play.albumId.isNotEmpty()) {
                    // 播放新的歌单
                    updatePlayingAlbum(play.albumId)
                    return
                }
                // 播放某一首歌
                if (playingMusicIndex != -1) {
                    // getItemOrNull returns null if the stored index is past the end of the
                    // current list.
                    val previousMusic = musicAdapter!!.getItemOrNull(playingMusicIndex)
                    if (previousMusic != null && previousMusic.isPlaying) {
                        previousMusic.isPlaying = false
                        musicAdapter!!.setData(playingMusicIndex, previousMusic)
                    }
                }
                val music = play.list!![0]
                // Stays -1 when the song is not among the current results, and then
                // playingMusicIndex keeps its earlier value.
                val index = musicAdapter!!.data.indexOf(music)
                if (index != -1) {
                    music.isPlaying = true
                    musicAdapter!!.setData(index, music)
                    playingMusicIndex = index
                }
            } else if (play.type == 2) {
                // Only messages that carry a processed result are used, and an empty result leaves
                // the playing album unchanged.
                if (msg.hasProcessedValue()) {
                    val response: ListModel<Music> = msg.findProcessedValue(MusicListTypeToken().type)
                    if (response.total == 0) {
                        ToastUtils.showShort("没有歌曲，播放失败")
                        return
                    }
                    updatePlayingAlbum(play.albumId)
                }
            }
        } else if (msg.isTag(EventTag.SetMusicFavorite)) {
            // A value of 0 marks a change posted from this list. A failed request keeps the state
            // from before the tap, and the rows show it again. Values are looked up by their type,
            // not by position.
            val origin = msg.findValue(Int::class.javaObjectType)
            if (origin == 0) {
                val music = msg.findValue(Music::class.java)
                val collected = msg.findValue(Boolean::class.javaObjectType)
                // collected holds the pre-tap value. If a song was collected (true) before the tap
                // and the request succeeds, it ends up false.
                music.collected = if (msg.isSuccess) !collected else collected
                // The full redraw puts back the icon that was flipped at the time of the tap.
                if (!msg.isSuccess) musicAdapter?.notifyDataSetChanged()
            }
        }
    }


}
