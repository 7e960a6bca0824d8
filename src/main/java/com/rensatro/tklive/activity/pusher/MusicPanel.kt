/*
 * Runs the floating, draggable background-music panel of the live pusher. Tracks play through a
 * TXAudioEffectManager and are also published into the stream. PlayMusic events pass through the
 * queue presenter, then onEvent starts the queue's current track. The observer's onStart then
 * shows the panel and fills its UI, and onComplete advances the queue. playState and hiddenByUser
 * are shared by the observer, the public lifecycle methods and the click handler, and
 * setAudioEffectManager must run before any of them. The panel's offset is saved per orientation
 * in preferences after each drag.
 */
package com.rensatro.tklive.activity.pusher

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.EventTag
import com.rensatro.tklive.common.BaseTouchListener
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.common.ViewStretchAnim
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.Music
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.PrefStore
import com.bumptech.glide.Glide
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.request.RequestConfig
import com.landalin.xlib.http.request.RequestParams
import com.tencent.liteav.audio.TXAudioEffectManager
import com.tencent.liteav.audio.TXAudioEffectManagerImpl
import com.wxbocai.live.R

class MusicPanel(private val container: ViewGroup) : EventSubscriber {

    companion object {
        /**
         * Every audio manager call in this class passes this id, so starting, pausing, volume and
         * the observer all address the same music slot.
         */
        private const val SESSION_ID = 1234
    }

    /**
     * Acts as the PlayMusic processor and holds the playlist; its currentMusic is read after each
     * processed event or advance.
     */
    private val musicQueue = MusicPlayPresenter()
    /**
     * Null while no panel is shown; the find helpers dereference it with !!, so they may only run
     * while the panel is attached.
     */
    private var rootView: View? = null
    /**
     * Assigned only in setAudioEffectManager; any playback, pause or release call before that
     * throws because the property is lateinit.
     */
    private lateinit var mAudioEffectManager: TXAudioEffectManager
    /**
     * Track the panel shows; updateUi and the favorite tap dereference it with !!.
     */
    private var currentMusic: Music? = null
    /**
     * True while the buttons strip is stretching; clicks are ignored until it ends.
     */
    private var animating = false
    /**
     * The whole panel has one click listener, so the ACTION_UP event is kept here to hit-test
     * which child was tapped.
     */
    private var lastTouchEvent: MotionEvent? = null

    init {
        // PlayMusic messages are handled by the presenter first and reach onEvent only afterwards.
        EventBus.bind(EventTag.PlayMusic).apply {
            setProcessor(musicQueue)
            setSubscriber(this@MusicPanel)
            register(this@MusicPanel)
        }

        EventBus.bind(EventTag.SetMusicFavorite).apply {
            // SetMusicFavorite is processed as an HTTP request to this path with a BaseResult
            // reply; onEvent reads the outcome through isSuccess.
            setProcessor(RequestConfig("music/music-collect", BaseResult::class.java))
            setSubscriber(this@MusicPanel)
            register(this@MusicPanel)
        }
    }

    private fun createPanelView(): View {
        // Inflated without a parent, so layout params are set here; anchoring to the parent's
        // top-left makes translationX/Y offsets from that corner.
        val view = View.inflate(container.context, R.layout.view_live_play_music, null)
        view.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        }
        return view
    }

    private fun findExitButton(): TextView {
        return rootView!!.findViewById(R.id.btnExit)
    }

    private fun findFavoriteButton(): ImageView {
        return rootView!!.findViewById(R.id.btnFavorite)
    }

    private fun findPlayButton(): ImageView {
        return rootView!!.findViewById(R.id.btnPlay)
    }

    private fun findNextButton(): ImageView {
        return rootView!!.findViewById(R.id.btnPlayNext)
    }

    private fun findButtonsView(): View {
        return rootView!!.findViewById(R.id.viewBtns)
    }

    private fun findCoverView(): ImageView {
        return rootView!!.findViewById(R.id.ivCover)
    }

    // --- Position ---

    private fun loadPosition(): Array<Float> {
        // The preference is "portrait|landscape", each half "x,y" or empty; the default "|" splits
        // into two empty halves, so pairs[1] exists on first run. Example: "40.0,300.0|" in
        // landscape gives an empty target and falls back to 20dp, 100dp.
        val pref = PrefStore.getPref("music_position", "|")
        val pairs = pref.split("|")
        val target = if (LiveDataHolder.isLandscape) pairs[1] else pairs[0]
        return if (target.isEmpty()) {
            arrayOf(DimenUtils.dp(20).toFloat(), DimenUtils.dp(100).toFloat())
        } else {
            val values = target.split(",")
            arrayOf(values[0].toFloat(), values[1].toFloat())
        }
    }

    // --- Panel lifecycle ---

    private fun showPanel() {
        // Inflates only once; later onStart calls reuse the attached panel.
        if (rootView == null) {
            val view = createPanelView()
            val pos = loadPosition()
            view.translationX = pos[0]
            view.translationY = pos[1]
            view.setOnTouchListener(PanelTouchListener())
            view.setOnClickListener(clickListener)
            rootView = view
            container.addView(view)
            // The strip's width is known only after layout, so it is read in a posted task and
            // kept as the full width for expand and collapse.
            findButtonsView().post {
                buttonsWidth = findButtonsView().width
            }
        }
    }

    /** Set when playback was paused by the user or by hiding the panel. */
    private var hiddenByUser = false

    /**
     * A pending message means a drag just ended and its save has not run; it is done now, because
     * savePosition returns early once rootView is null, so this must precede removePanel.
     */
    private fun flushPendingSave() {
        if (handler.hasMessages(0)) {
            handler.removeMessages(0)
            savePosition()
        }
    }

    private fun onMusicComplete() {
        // A non-null state from advance is reposted as a PlayMusic event, so onEvent handles it
        // once the presenter has processed it.
        val state = musicQueue.advance()
        if (state != null) {
            EventBus.obtain(EventTag.PlayMusic).apply {
                setValues(state, RequestParams.DEFAULT)
                post()
            }
        }

        val nextMusic = musicQueue.currentMusic
        // With no current track left, playback stops, the shared playing markers are cleared and
        // the panel goes away; otherwise the next track starts directly and onStart refreshes the
        // UI.
        if (nextMusic == null) {
            mAudioEffectManager.stopPlayMusic(SESSION_ID)
            playState = 0
            MusicPlayPresenter.setPlayingAlbumId(null)
            MusicPlayPresenter.setPlayingUrl(null)
            removePanel()
        } else {
            nextMusic.isPlaying = true
            currentMusic = nextMusic
            startPlayback(nextMusic.url)
            MusicPlayPresenter.setPlayingUrl(nextMusic.url)
        }
    }

    private fun removePanel() {
        rootView?.let {
            (findCoverView().tag as? ObjectAnimator)?.cancel()
            container.removeView(it)
            rootView = null
        }
    }

    /**
     * Rewrites only the half for the current orientation and keeps the other. Example:
     * "10.0,20.0|" in landscape with x=50, y=60 becomes "10.0,20.0|50.0,60.0".
     */
    private fun savePosition() {
        rootView ?: return
        val pref = PrefStore.getPref("music_position", "|")
        val pairs = pref.split("|")
        val portrait = pairs[0]
        val landscape = pairs[1]
        val x = rootView!!.translationX
        val y = rootView!!.translationY
        if (LiveDataHolder.isLandscape) {
            PrefStore.putPref("music_position", "$portrait|${x},${y}")
        } else {
            PrefStore.putPref("music_position", "${x},${y}|$landscape")
        }
    }

    private fun applyVolume() {
        // The stored value is a fraction, default 0.5, scaled to an integer percent: 0.5 gives 50,
        // used for both local playout and the published stream.
        val field = PrefStore.getPref("live_bgm_volume", 0.5f)
        val volume = (field * 100).toInt()
        mAudioEffectManager.setMusicPlayoutVolume(SESSION_ID, volume)
        mAudioEffectManager.setMusicPublishVolume(SESSION_ID, volume)
    }

    private fun updateUi() {
        // Next is greyed when shouldClearPlaylist is true, and the click handler ignores next taps
        // in that same case.
        if (musicQueue.shouldClearPlaylist()) {
            findNextButton().drawable.setTint(Color.parseColor("#aaaaaa"))
        } else {
            findNextButton().drawable.setTint(Color.WHITE)
        }
        Glide.with(container)
            .load(currentMusic!!.thumbnail)
            .into(findCoverView())
        val like = if (currentMusic!!.collected) {
            R.mipmap.icon_like
        } else {
            R.mipmap.icon_unlike1
        }
        findFavoriteButton().setImageResource(like)
        // Called from onStart, when playback has just begun, so the pause icon and rotation are
        // shown.
        findPlayButton().setImageResource(R.mipmap.icon_music_pause)
        startRotation()
    }

    private fun updatePlayIcon() {
        // Hard cast: needs an attached panel whose cover tag already holds the animator made by
        // startRotation, otherwise it throws.
        val animator = findCoverView().tag as ObjectAnimator
        val isPlaying = playState == 1
        if (isPlaying) {
            findPlayButton().setImageResource(R.mipmap.icon_music_pause)
            animator.resume()
        } else {
            findPlayButton().setImageResource(R.mipmap.icon_music_play)
            animator.pause()
        }
    }

    private fun startRotation() {
        val tag = findCoverView().tag
        // The animator is cached in the cover's tag so pause, resume and cancel elsewhere reach
        // the same instance; one linear turn every 5000 ms, repeating.
        if (tag == null) {
            ObjectAnimator.ofFloat(findCoverView(), View.ROTATION, 0f, 360f)
                .apply {
                    duration = 5000
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }.also {
                    findCoverView().tag = it
                }
        } else {
            // Reuses the cached animator, restarting it from angle 0.
            findCoverView().rotation = 0f
            (findCoverView().tag as ObjectAnimator).start()
        }
    }

    private fun startPlayback(url: String) {
        // Volume is reapplied before each track so a changed preference takes effect.
        applyVolume()
        val param = TXAudioEffectManager.AudioMusicParam(SESSION_ID, url)
        // publish mixes the track into the outgoing stream; loopCount 0 plays it without
        // repeating, so onComplete fires and the queue advances.
        param.publish = true
        param.loopCount = 0
        mAudioEffectManager.startPlayMusic(param)
    }

    /**
     * Full teardown: observer detached and playback stopped, shared markers cleared, pending save
     * flushed while rootView is still set, then panel removed and both subscriptions dropped,
     * after which onEvent gets no more events.
     */
    fun release() {
        mAudioEffectManager.setMusicObserver(SESSION_ID, null)
        mAudioEffectManager.stopPlayMusic(SESSION_ID)
        playState = 0
        MusicPlayPresenter.setPlayingAlbumId(null)
        MusicPlayPresenter.setPlayingUrl(null)
        flushPendingSave()
        rootView?.run {
            val animator = findCoverView().tag
            if (animator is ObjectAnimator) {
                animator.cancel()
            }
        }
        removePanel()
        EventBus.getDefault().unregister(EventTag.PlayMusic, this)
        EventBus.getDefault().unregister(EventTag.SetMusicFavorite, this)
    }

    fun pause() {
        // Acts only while playing; other states are left alone.
        if (playState == 1) {
            mAudioEffectManager.pausePlayMusic(SESSION_ID)
            playState = 2
            updatePlayIcon()
        }
    }

    fun resume() {
        // Skips a track paused by the play button or by hiding, so a host resume does not override
        // it.
        if (playState == 2 && !hiddenByUser) {
            mAudioEffectManager.resumePlayMusic(SESSION_ID)
            playState = 1
            updatePlayIcon()
        }
    }

    /**
     * Re-reads the stored offset for the current orientation, as each orientation keeps its own.
     */
    fun restorePosition(restore: Boolean) {
        if (rootView != null) {
            val pos = loadPosition()
            rootView!!.translationX = pos[0]
            rootView!!.translationY = pos[1]
        }
    }

    fun setAudioEffectManager(manager: TXAudioEffectManager?) {
        // A null manager falls back to the cached holder; the mic volume uses the same
        // fraction-to-percent scaling as the music volume.
        mAudioEffectManager = manager ?: TXAudioEffectManagerImpl.getAutoCacheHolder()
        applyVolume()
        val micVol = PrefStore.getPref("live_mic_volume", 0.5f)
        mAudioEffectManager.setVoiceCaptureVolume((micVol * 100).toInt())
        mAudioEffectManager.setMusicObserver(SESSION_ID, musicObserver)
    }

    /** 0: stopped, 1: playing, 2: paused */
    private var playState = 0

    fun setHiddenState(hidden: Boolean) {
        if (hidden) {
            // Hiding pauses only active playback and sets hiddenByUser, so resume() leaves it
            // paused while hidden.
            if (playState == 1) {
                mAudioEffectManager.pausePlayMusic(SESSION_ID)
                playState = 2
                hiddenByUser = true
            }
            if (rootView != null) {
                // The icon and rotation are set to match the paused state before the panel
                // disappears.
                updatePlayIcon()
                rootView!!.visibility = View.GONE
            }
        } else {
            // Showing resumes any paused track, whatever paused it.
            if (playState == 2) {
                mAudioEffectManager.resumePlayMusic(SESSION_ID)
                playState = 1
                hiddenByUser = false
            }
            if (rootView != null && rootView!!.visibility == View.GONE) {
                updatePlayIcon()
                rootView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * visible is true when this animation expands the strip.
     */
    private inner class PanelAnimListener(private val visible: Boolean) : ViewStretchAnim.StretchAnimListener {

        override fun onAnimationStart(animation: Animator) {
            animating = true
        }

        override fun onAnimationEnd(animation: Animator) {
            animating = false
            // After the stretch ends, the width is snapped to exactly buttonsWidth or 0 if it
            // differs.
            findButtonsView().post(ButtonsResizeTask())
        }

        private inner class ButtonsResizeTask : Runnable {
            override fun run() {
                if (visible && findButtonsView().width != buttonsWidth) {
                    findButtonsView().layoutParams.width = buttonsWidth
                    findButtonsView().requestLayout()
                }
                if (!visible && findButtonsView().width != 0) {
                    findButtonsView().layoutParams.width = 0
                    findButtonsView().requestLayout()
                }
            }
        }
    }

    /**
     * Full strip width measured in showPanel; 0 until that first layout, so an earlier expand
     * stretches to 0.
     */
    private var buttonsWidth = 0

    private val musicObserver = object : TXAudioEffectManager.TXMusicPlayObserver {
        override fun onStart(id: Int, err: Int) {
            // Announces the start with the queue's album id and position for other subscribers;
            // err is not checked.
            EventBus.obtain(EventTag.MusicStart).apply {
                setValues(musicQueue.state.albumId, musicQueue.state.position)
                post()
            }
            playState = 1
            // A fresh start clears any earlier user pause.
            hiddenByUser = false
            showPanel()
            updateUi()
        }

        override fun onPlayProgress(id: Int, elapsedMs: Long, totalMs: Long) {}

        override fun onComplete(id: Int, err: Int) {
            onMusicComplete()
        }
    }

    override fun onEvent(eventMessage: EventMessage) {
        if (eventMessage.hasTag(EventTag.PlayMusic)) {
            val state = eventMessage.getValue(MusicPlayPresenter.MusicPlayState::class.java)
            // && binds tighter than ||: type 1 plays at once, type 2 only if processing succeeded.
            if (state.type == 1 ||
                state.type == 2 && eventMessage.isSuccess()) {
                val cached = musicQueue.currentMusic
                // Plays the queue's current track; when there is none the event is ignored.
                if (cached != null) {
                    startPlayback(cached.url)
                    MusicPlayPresenter.setPlayingAlbumId(state.albumId)
                    MusicPlayPresenter.setPlayingUrl(cached.url)
                    cached.isPlaying = true
                    currentMusic = cached
                }
            }
        } else if (eventMessage.hasTag(EventTag.SetMusicFavorite)) {
            val music = eventMessage.getValue(Music::class.java)
            eventMessage.getValue(Int::class.javaObjectType)
            val collected = eventMessage.getValue(Boolean::class.javaObjectType)
            // The posted boolean is the state before the tap, so negating it gives the new state;
            // a failed request keeps the old one. The icon changes only if the same track is still
            // shown.
            music.collected = if (eventMessage.isSuccess()) !collected else collected
            currentMusic?.let {
                if (TextUtils.equals(it.url, music.url) && rootView != null) {
                    val userRes = if (music.collected) R.mipmap.icon_like else R.mipmap.icon_unlike1
                    findFavoriteButton().setImageResource(userRes)
                }
            }
            // The queue's copy is updated only when the request succeeded.
            if (eventMessage.isSuccess()) {
                musicQueue.updateCollected(music)
            }
        }
    }

    private val clickListener = object : SafeClickListener() {
        // Hit-tests lastTouchEvent against cover, favorite, next, play and exit in that order; the
        // first match handles the tap.
        override fun onSafeClick(view: View) {
            if (animating) {
                return
            }

            if (AppUtils.isTouchInView(findCoverView(), lastTouchEvent)) {
                animateButtons()
                return
            }

            if (AppUtils.isTouchInView(findFavoriteButton(), lastTouchEvent)) {
                val msg = EventBus.get(EventTag.SetMusicFavorite)
                // Taps during an unfinished favorite request are dropped, so requests never
                // overlap.
                if (msg.isProcessing()) {
                    return
                }
                val music = currentMusic!!
                // The icon flips at once; onEvent sets the final state from the result. action "2"
                // removes a collected track, "1" adds one, and the pre-tap collected flag is what
                // onEvent negates.
                val res = if (music.collected) R.mipmap.icon_unlike1 else R.mipmap.icon_like
                findFavoriteButton().setImageResource(res)
                EventBus.obtain(EventTag.SetMusicFavorite).apply {
                    setValues(hashMapOf(
                        "title" to music.title,
                        "author" to music.author,
                        "thumbnail" to music.thumbnail,
                        "url" to music.url,
                        "source" to music.code.toString(),
                        "action" to if (music.collected) "2" else "1"
                    ), music, music.collected, 2, RequestParams.DEFAULT)
                    post()
                }
                return
            }

            if (AppUtils.isTouchInView(findNextButton(), lastTouchEvent)) {
                if (musicQueue.shouldClearPlaylist()) {
                    return
                }
                onMusicComplete()
                return
            }

            if (AppUtils.isTouchInView(findPlayButton(), lastTouchEvent)) {
                // Any state other than playing counts as paused and resumes; a user pause sets
                // hiddenByUser so resume() won't restart it.
                playState = if (playState == 1) {
                    mAudioEffectManager.pausePlayMusic(SESSION_ID)
                    hiddenByUser = true
                    2
                } else {
                    mAudioEffectManager.resumePlayMusic(SESSION_ID)
                    hiddenByUser = false
                    1
                }
                updatePlayIcon()
                return
            }

            if (AppUtils.isTouchInView(findExitButton(), lastTouchEvent)) {
                // Exit stops playback and removes the panel but keeps the observer and
                // subscriptions, so a later PlayMusic shows it again through onStart.
                mAudioEffectManager.stopPlayMusic(SESSION_ID)
                playState = 0
                MusicPlayPresenter.setPlayingAlbumId(null)
                MusicPlayPresenter.setPlayingUrl(null)
                flushPendingSave()
                removePanel()
            }
        }
    }

    private inner class PanelTouchListener : BaseTouchListener() {
        override fun onTap(view: View) {}

        override fun onDragStart(view: View) {
            view.bringToFront()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                // Only the release event is kept, which is what the click handler hit-tests
                // against.
                lastTouchEvent = event
            }
            return super.onTouch(view, event)
        }

        override fun onDragEnd(view: View, x: Float, y: Float) {
            // Debounces the save: a pending message is replaced, and the save runs 3 ms after the
            // last drag ends.
            if (handler.hasMessages(0)) {
                handler.removeMessages(0)
            }
            handler.sendEmptyMessageDelayed(0, 3)
        }
    }

    private fun animateButtons() {
        // A zero width means collapsed, so it expands to buttonsWidth; otherwise it collapses to
        // 0, both over 400 ms.
        val expanding = findButtonsView().width == 0
        val listener = PanelAnimListener(expanding)
        if (expanding) {
            ViewStretchAnim.create(findButtonsView()).apply {
                setRange(0, buttonsWidth)
                setDuration(400)
                setListener(listener)
                start()
            }
        } else {
            ViewStretchAnim.create(findButtonsView()).apply {
                setRange(buttonsWidth, 0)
                setDuration(400)
                setListener(listener)
                start()
            }
        }
    }

    // Message 0 stores the panel position after a drag has ended
    private val handler = Handler(Handler.Callback {
        // Returning true marks every message handled; this Handler takes the constructing thread's
        // looper, so the panel must be built on such a thread.
        if (it.what == 0) {
            savePosition()
        }
        true
    })
}
