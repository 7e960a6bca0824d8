/*
 * Keeps one playlist for the "music/music-play" request and decides per call whether to answer
 * from it or fetch a page. process reads a MusicPlayState from the event. It either copies the
 * held list into a ListModel, or posts album_id and offset, stores the parsed reply on the event
 * and merges it through handleLoadResult. The player side moves through the held list with
 * advance, which may hand back an auto-load state for the next page. updateCollected and
 * getCurrentMusic read and edit the same list and position.
 */
package com.rensatro.tklive.activity.pusher;

import android.text.TextUtils;

import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.Music;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.http.ApiException;
import com.landalin.xlib.net.BaseResponse;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.http.request.RequestConfig;

import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Request config for "music/music-play" that also owns one playlist state; process either
 * answers from that state or posts album_id and offset and merges the reply.
 */
public final class MusicPlayPresenter extends RequestConfig {

    /**
     * Request parameter and held playlist in one type: callers fill albumId, type, offset and
     * position for a request, while the presenter's own instance keeps the merged list, offset,
     * total and hasMore.
     */
    public static final class MusicPlayState {
        private String albumId;
        private int offset;
        private boolean hasMore;
        private int type; // 0: load or reuse the cached list, 1: take over the given state, 2: load a page
        private int position;
        private List<Music> list;
        private int total;
        /**
         * Set by advance on the follow-up state it returns; process reads it and loadFailed to
         * skip the cached answer even for the same album.
         */
        private boolean autoLoad;
        private boolean loadFailed;

        public MusicPlayState(String albumId, int type, int offset, boolean hasMore, int total, List<Music> musicList, int position) {
            this.albumId = albumId;
            this.type = type;
            this.offset = offset;
            this.hasMore = hasMore;
            this.total = total;
            this.list = musicList;
            this.position = position;
        }

        public MusicPlayState(String albumId, int type, int offset) {
            this(albumId, type, offset, false, 0, null, 0);
        }

        public String getAlbumId() {
            return albumId;
        }

        public boolean isHasMore() {
            return hasMore;
        }

        public int getOffset() {
            return offset;
        }

        public int getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }

        public List<Music> getList() {
            return list;
        }

        public int getTotal() {
            return total;
        }

        public boolean isAutoLoad() {
            return autoLoad;
        }

        public boolean isLoadFailed() {
            return loadFailed;
        }

        public void setAlbumId(String albumId) {
            this.albumId = albumId;
        }

        public void setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
        }

        public void setLoadFailed(boolean loadFailed) {
            this.loadFailed = loadFailed;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setList(List<Music> list) {
            this.list = list;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    public MusicPlayPresenter() {
        // Posts to "music/music-play" and parses replies as ListModel<Music>, which process casts
        // to BaseResponse and handleLoadResult casts to ListModel.
        super("music/music-play", new TypeToken<ListModel<Music>>() {}.getType());
    }

    /** The album and the url of the music playing now, null when none. */
    private static String playingAlbumId;
    private static String playingUrl;

    public static String getPlayingAlbumId() {
        return playingAlbumId;
    }

    public static String getPlayingUrl() {
        return playingUrl;
    }

    public static void setPlayingAlbumId(String albumId) {
        playingAlbumId = albumId;
    }

    public static void setPlayingUrl(String url) {
        playingUrl = url;
    }

    /**
     * Starts with an empty album id and a null list, so the first type 0 call for a non-empty
     * album does not match and goes to the network.
     */
    private final MusicPlayState state = new MusicPlayState("", 0, 0, false, 0, null, 0);

    public final MusicPlayState getState() {
        return this.state;
    }

    /**
     * Merges a finished request into the held state by request type: type 1 copies the caller's
     * state, type 2 takes in a fetched page, and type 0 only appends on an auto-load. Any other
     * type leaves the state untouched.
     */
    private final void handleLoadResult(MusicPlayState playState, EventMessage eventMessage) {
        if (playState.getType() == 1) { // take over the given state
            this.state.setAlbumId(playState.getAlbumId());
            this.state.setType(playState.getType());
            this.state.setOffset(playState.getOffset());
            this.state.setHasMore(playState.isHasMore());
            this.state.setTotal(playState.getTotal());
            // Wraps the caller's entries in a new list, so later appends and removals here do not
            // change the caller's list object.
            this.state.setList(new ArrayList(playState.getList()));
            this.state.setPosition(playState.getPosition());
        } else if (playState.getType() == 2) { // load a page
            if (eventMessage.isSuccess()) {
                ListModel listModel = (ListModel) eventMessage.findProcessedValue(this.mModelType);
                // A reply offset of 1 marks a first page, which replaces the held list; any other
                // offset appends to it.
                if (listModel.getOffset() == 1) {
                    this.state.setList(listModel.getList());
                } else {
                    List<Music> list = this.state.getList();
                    if (list != null) {
                        list.addAll(listModel.getList());
                    }
                }
                // With total 0 the list has already been replaced or extended, but album,
                // position, offset, hasMore and total keep their old values.
                if (listModel.getTotal() == 0) {
                    return;
                }
                this.state.setAlbumId(playState.getAlbumId());
                this.state.setType(playState.getType());
                this.state.setPosition(playState.getPosition());
                // The reply's offset, not the request's, becomes the offset sent with the next
                // page request.
                this.state.setOffset(listModel.getOffset());
                this.state.setHasMore(listModel.getHasMore());
                this.state.setTotal(listModel.getTotal());
            }
        } else {
            // A type 0 request without autoLoad still fetches, but the reply only reaches the
            // caller through the event and the held state does not change.
            if (playState.getType() == 0 && playState.isAutoLoad() && eventMessage.isSuccess()) {
                ListModel listModel = (ListModel) eventMessage.findProcessedValue(this.mModelType);
                this.state.setOffset(listModel.getOffset());
                this.state.setHasMore(listModel.getHasMore());
                List<Music> list = this.state.getList();
                if (list != null) {
                    list.addAll(listModel.getList());
                }
            }
        }
    }

    /**
     * Runs the request for one event and leaves success and a processed value on it, except for
     * type 1, which reaches handleLoadResult without a network call.
     */
    @Override
    protected void process(EventMessage eventMessage) throws IOException {
        MusicPlayState musicPlayState = eventMessage.getParam(MusicPlayState.class);
        // The cached answer is used only for a type 0, non-auto-load, non-failed request whose
        // album equals the held album; every other case goes past it.
        if (musicPlayState.getType() != 0 || musicPlayState.isAutoLoad() || musicPlayState.isLoadFailed() || !TextUtils.equals(musicPlayState.getAlbumId(), this.state.getAlbumId())) {
            if (musicPlayState.getType() == 0 || musicPlayState.getType() == 2) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("album_id", musicPlayState.getAlbumId());
                String offset = String.valueOf(musicPlayState.getOffset());
                formBuilder.add("offset", offset);
                FormBody body = formBuilder.build();
                String url = HttpManager.getInstance().getBaseUrl(this.mHostKey) + this.mPath;
                Response response = post(url, body);
                // After a cancel the response body is not read and the event is marked failed, so
                // neither the type 2 branch nor the auto-load branch merges anything.
                if (this.mCanceled) {
                    eventMessage.setSuccess(false);
                } else {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        String json = responseBody.string();
                        Object fromJson = GsonUtils.getGson().fromJson(json, this.mModelType);
                        BaseResponse baseResponse = (BaseResponse) fromJson;
                        // The event's success follows the flag in the parsed body, not the HTTP
                        // status.
                        eventMessage.setSuccess(baseResponse.isSuccess());
                        eventMessage.addProcessedValue(baseResponse);
                    } else {
                        int code = response.code();
                        String message = response.message();
                        // A non-2xx status throws before handleLoadResult, so a failed page leaves
                        // the held state unchanged.
                        throw new ApiException(code, message);
                    }
                }
            }
            handleLoadResult(musicPlayState, eventMessage);
            return;
        }
        List<Music> list = this.state.getList();
        // Answers from memory with a copy of the held list plus its offset, total and hasMore,
        // marked as a success.
        ListModel listModel = new ListModel(new ArrayList(list), this.state.getOffset(), this.state.getTotal(), this.state.isHasMore());
        eventMessage.setSuccess(true);
        eventMessage.addProcessedValue(listModel);
    }

    /**
     * The position must lie inside the list whenever the list is not empty, or be -1 after the
     * current favorite was removed, which gives null until the next advance.
     */
    public final Music getCurrentMusic() {
        Music music;
        List<Music> list = this.state.getList();
        if (list == null || list.isEmpty() || this.state.getPosition() == -1) {
            music = null;
        } else {
            music = list.get(this.state.getPosition());
        }
        return music;
    }

    /**
     * Matches by URL and takes the first hit. In "favorite", collecting appends and raises the
     * total; un-collecting removes the entry, if the list holds it, and raises nothing.
     */
    public final void updateCollected(Music music) {
        if (this.state.getList() == null) {
            return;
        }
        List<Music> list = this.state.getList();
        // Linear search by URL; i stays -1 when no entry matches.
        int i = -1;
        int size = list.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                break;
            }
            boolean equals = TextUtils.equals(list.get(index).getUrl(), music.getUrl());
            if (equals) {
                i = index;
                break;
            }
            index++;
        }
        if (TextUtils.equals(this.state.getAlbumId(), "favorite")) {
            if (music.getCollected()) {
                list.add(music);
                this.state.setTotal(this.state.getTotal() + 1);
            } else if (i != -1) {
                // Keeps the position on the same track when an earlier one is removed. Example:
                // position 2 and removing index 1 gives position 1. Removing the current track
                // itself gives the previous index, or -1 at index 0, so the next advance lands on
                // the following track.
                if (i <= this.state.getPosition()) {
                    this.state.setPosition(this.state.getPosition() - 1);
                }
                list.remove(i);
                this.state.setTotal(this.state.getTotal() - 1);
            }
        } else if (i != -1) {
            // Outside "favorite" only the collected flag of the listed entry is updated, and the
            // list and total stay as they are.
            Music matched = list.get(i);
            matched.setCollected(music.getCollected());
        }
    }

    /**
     * Moves playback to the next track, clearing the playing flag of the current one first. It
     * returns a state to request the next page when few tracks remain, and null otherwise.
     */
    public final MusicPlayState advance() {
        if (this.state.getPosition() != -1) {
            this.state.getList().get(this.state.getPosition()).setPlaying(false);
        }
        // For an empty album id holding a single track, the list is emptied and the position is
        // left unchanged.
        if (shouldClearPlaylist()) {
            this.state.getList().clear();
            return null;
        }

        // advance position
        int position = this.state.getPosition();
        int nextIndex = position + 1;
        // Wraps to the start. Example: size 5, position 4 gives 5, which becomes 0; a position of
        // -1 gives 0.
        if (nextIndex == this.state.getList().size()) {
            nextIndex = 0;
        }
        this.state.setPosition(nextIndex);

        // check load more
        // Loads when at most 3 tracks follow the new position. Example: size 10, next index 6
        // gives 10 - 1 - 6 = 3, so it loads.
        boolean needLoadMore = (this.state.getList().size() - 1) - nextIndex <= 3 && this.state.isHasMore();
        if (needLoadMore) {
            // When passed back to process, this type 0 state with autoLoad set goes past the
            // cache, and its successful reply is appended by the auto-load branch of
            // handleLoadResult.
            MusicPlayState musicPlayState = new MusicPlayState(this.state.getAlbumId(), 0, this.state.getOffset(), false, 0, null, 0);
            musicPlayState.setAutoLoad(true);
            return musicPlayState;
        }
        return null;
    }

    /**
     * True only when the album id is empty and the list holds exactly one track.
     */
    public final boolean shouldClearPlaylist() {
        String albumId = this.state.getAlbumId();
        int length = albumId.length();
        boolean emptyAlbum = true;
        if (length != 0) {
            emptyAlbum = false;
        }
        if (emptyAlbum) {
            List<Music> list = this.state.getList();
            return list.size() == 1;
        }
        return false;
    }
}
