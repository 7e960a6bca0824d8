/*
 * Exercises the music feature under Robolectric: the album list and album pages in MusicDialog,
 * the tuning panel's ear-monitoring switch, the MusicPlayPresenter playlist rules, failed loads,
 * search and dialog recreation. ToolsTestBase's @Before runs first and gives a logged-in anchor
 * and an activity. floatingPanel then sets a FrameLayout as the activity's content, with a
 * MusicPanel whose audio effect manager records each startPlayMusic path before delegating. UI
 * tests find a fragment's list through adapter and call the adapter's click listeners directly.
 * They then call idle or idleFor before asserting. Presenter tests pass MusicPlayState values to
 * execute inside a "PlayMusic" EventMessage and step through the playlist with advance.
 */
package com.rensatro.tklive.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventMessage;
import com.rensatro.tklive.AppConstants;
import com.rensatro.tklive.util.PrefStore;
import com.rensatro.tklive.activity.pusher.MusicPanel;
import com.rensatro.tklive.activity.pusher.MusicPlayPresenter;
import com.rensatro.tklive.activity.pusher.MusicPlayPresenter.MusicPlayState;
import com.rensatro.tklive.dialog.MusicDialog;
import com.rensatro.tklive.fragment.MusicAlbumFragment;
import com.rensatro.tklive.model.Music;
import com.rensatro.tklive.model.MusicAlbum;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.audio.TXAudioEffectManagerImpl;
import com.wxbocai.live.R;

import org.junit.Before;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.rensatro.tklive.fragment.MusicAlbumListFragment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MusicTest extends ToolsTestBase {
    /**
     * Paths given to startPlayMusic, in call order; the override adds to it before calling the
     * real implementation, so its size is the number of play requests.
     */
    private final List<String> played = new ArrayList<>();
    private FrameLayout container;

    @Before
    public void floatingPanel() {
        // The container is the activity's whole content and is also passed as the clicked view in
        // item clicks; one test checks its child count after a play.
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The panel is not kept in a field; tests observe it only through this startPlayMusic
        // hook.
        new MusicPanel(container).setAudioEffectManager(new TXAudioEffectManagerImpl() {
            @Override
            public boolean startPlayMusic(TXAudioEffectManager.AudioMusicParam param) {
                played.add(param.path);
                return super.startPlayMusic(param);
            }
        });
    }

    /**
     * Unchecked cast: items come back as Object and each test casts them to MusicAlbum or Music.
     * requireView throws if the fragment has no view yet, and a null fragment throws too, so call
     * this only after the dialog has been shown.
     */
    private BaseQuickAdapter<Object, ?> adapter(androidx.fragment.app.Fragment fragment) {
        return (BaseQuickAdapter<Object, ?>) ((RecyclerView) fragment.requireView().findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void albumsListedAndPlayingOneReachesTheAudioEffectManager() {
        MusicDialog dialog = show(new MusicDialog());
        // The album list is the child fragment tagged "javaClass"; if that tag changes,
        // findFragmentByTag gives null and adapter fails.
        BaseQuickAdapter<Object, ?> albums = adapter(dialog.getChildFragmentManager().findFragmentByTag("javaClass"));
        // The test server supplies four albums, and the favorites album must be first.
        assertEquals(4, albums.getData().size());
        assertEquals("favorite", ((MusicAlbum) albums.getItem(0)).getId());

        // Fires the child-click handler for the album at position 1, the second one; only after
        // idle does the play request reach the overridden startPlayMusic.
        albums.getOnItemChildClickListener().onItemChildClick(albums, container, 1);
        idle();
        assertEquals(1, played.size());
        assertTrue(played.get(0).endsWith("song.wav"));
        assertTrue(((MusicAlbum) albums.getItem(1)).isPlaying());
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void favouriteFromAnAlbumIsSentAndCounted() {
        MusicDialog dialog = show(new MusicDialog());
        BaseQuickAdapter<Object, ?> albums = adapter(dialog.getChildFragmentManager().findFragmentByTag("javaClass"));
        // An item click on the album at position 2 opens its page. idleFor(400) moves the looper
        // clock on, so work posted with a delay of up to 400 ms also runs.
        albums.getOnItemClickListener().onItemClick(albums, container, 2);
        idleFor(400);
        MusicAlbumFragment album = null;
        // Keeps the last MusicAlbumFragment among the dialog's children; album stays null if none
        // was added.
        for (androidx.fragment.app.Fragment f : dialog.getChildFragmentManager().getFragments()) {
            album = f instanceof MusicAlbumFragment ? (MusicAlbumFragment) f : album;
        }
        BaseQuickAdapter<Object, ?> songs = adapter(album);
        assertEquals(10, songs.getData().size());

        // Only the id is set on a fresh ImageView; the test relies on the child-click handler
        // going by that id.
        ImageView tag = new ImageView(activity);
        tag.setId(R.id.ivFavoriteTag);
        songs.getOnItemChildClickListener().onItemChildClick(songs, tag, 0);
        idle();
        // The first form sent to music/music-collect must carry action "1".
        assertEquals("1", server.received("music/music-collect").get(0).get("action"));
        assertTrue(((Music) songs.getItem(0)).getCollected());
        // Reading the album list again through the Api shows the favourite reached the server: the
        // raw info must report a total of 1.
        assertTrue(call(api.getMusicAlbumList("")).getInfo().contains("\"total\":1"));
    }

    @Test
    public void tuningPanelSwitchesEarMonitoringOnThePusher() {
        MusicDialog dialog = show(new MusicDialog());
        // The button with id btnRightImg opens the tuning panel that holds switchEarMonitoring.
        dialog.requireView().findViewById(R.id.btnRightImg).performClick();
        idle();
        List<Object> heard = new ArrayList<>();
        // Subscribing after the panel opens and before the switch flips means heard holds only
        // what setChecked causes; value 0 of each message is recorded.
        EventBus.observe(AppConstants.EVENT_EAR_MONITORING).subscribe(m -> heard.add(m.getValue(0)));
        ((CompoundButton) dialog.requireView().findViewById(R.id.switchEarMonitoring)).setChecked(true);
        idle();
        // Exactly one event carrying true, so the switch must not post twice.
        assertEquals(List.of(true), heard);
        assertTrue(PrefStore.getPref("live_ear_monitoring", false));
    }

    /**
     * Songs built here differ only in the title, the "h"+i field and the url, and the tests tell
     * them apart by url.
     */
    private static Music song(int i, String url) {
        return new Music("Song " + i, "", "Band", 60, "01:00", "h" + i, 1, url, true, true);
    }

    @Test
    public void playlistAdvancesLoadsMoreNearTheEndAndWraps() {
        MusicPlayPresenter queue = new MusicPlayPresenter();
        List<Music> page = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            page.add(song(i, "u" + i));
        }
        // Album a1 has 10 of 15 songs loaded, more pages and position 5, the sixth song.
        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("a1", 1, 1, true, 15, page, 5)}));

        // Stepping from 5 to 6 leaves 4 loaded songs ahead, and the returned state asks for an
        // auto-load. Executing that state appends the second page, giving all 15 songs and no more
        // pages.
        MusicPlayState more = queue.advance();
        assertEquals(6, queue.getState().getPosition());
        assertTrue(more.isAutoLoad());
        queue.execute(new EventMessage("PlayMusic", new Object[]{more}));
        assertEquals(15, queue.getState().getList().size());
        assertFalse(queue.getState().isHasMore());

        // From the last index, 14, advance returns null, yet the current song wraps to the first
        // one, u0.
        queue.getState().setPosition(14);
        assertNull(queue.advance());
        assertEquals("u0", queue.getCurrentMusic().getUrl());
    }

    @Test
    public void favouritesPlaylistDropsUncollectedSongAndSearchSongPlaysOnce() {
        MusicPlayPresenter queue = new MusicPlayPresenter();
        List<Music> favourites = new ArrayList<>(List.of(song(0, "a"), song(1, "b"), song(2, "c")));
        // The favorites playlist has three songs and starts at position 1, song b.
        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("favorite", 1, 1, false, 3, favourites, 1)}));
        Music b = song(1, "b");
        b.setCollected(false);
        // Uncollecting b, the current song, drops it, so total falls from 3 to 2 and the next
        // advance plays c.
        queue.updateCollected(b);
        assertEquals(2, queue.getState().getTotal());
        queue.advance();
        assertEquals("c", queue.getCurrentMusic().getUrl());

        // A search result has an empty album id, one song and position 0. The presenter must ask
        // for the playlist to be cleared, and advance then leaves nothing playing, so the song
        // plays once.
        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("", 1, 0, false, 1, new ArrayList<>(List.of(song(3, "d"))), 0)}));
        assertTrue(queue.shouldClearPlaylist());
        assertNull(queue.advance());
        assertNull(queue.getCurrentMusic());
    }

    /**
     * Same steps as in favouriteFromAnAlbumIsSentAndCounted: it clicks the album, waits 400 ms of
     * looper time and returns the last MusicAlbumFragment child, or null.
     */
    private MusicAlbumFragment openAlbum(MusicDialog dialog, int position) {
        BaseQuickAdapter<Object, ?> albums = adapter(dialog.getChildFragmentManager().findFragmentByTag("javaClass"));
        albums.getOnItemClickListener().onItemClick(albums, container, position);
        idleFor(400);
        MusicAlbumFragment album = null;
        for (androidx.fragment.app.Fragment f : dialog.getChildFragmentManager().getFragments()) {
            album = f instanceof MusicAlbumFragment ? (MusicAlbumFragment) f : album;
        }
        return album;
    }

    @Test
    public void songsSwitchedTwiceBeforeTheListIsLaidOutLeaveOnlyTheLastMarkedPlaying() {
        BaseQuickAdapter<Object, ?> songs = adapter(openAlbum(show(new MusicDialog()), 2));
        // Song 0 is played and idle is called; songs 1 and 2 are then clicked with no idle between
        // them, so the second switch comes before the list is laid out again.
        songs.getOnItemClickListener().onItemClick(songs, container, 0);
        idle();
        songs.getOnItemClickListener().onItemClick(songs, container, 1);
        songs.getOnItemClickListener().onItemClick(songs, container, 2);
        idle();
        assertFalse(((Music) songs.getItem(0)).isPlaying());
        assertFalse(((Music) songs.getItem(1)).isPlaying());
        assertTrue(((Music) songs.getItem(2)).isPlaying());
    }

    @Test
    public void failedAlbumLoadShowsTheFailureAndAFailedPageIsMarkedFailed() {
        // failNext makes the next music/music-play request fail with code 40000 and message Busy.
        // The first album opening therefore shows no songs and the empty view, and a second dialog
        // then loads normally.
        server.failNext("music/music-play", 40000, "Busy");
        BaseQuickAdapter<Object, ?> failed = adapter(openAlbum(show(new MusicDialog()), 2));
        assertTrue(failed.getData().isEmpty());
        assertTrue(failed.hasEmptyView());

        BaseQuickAdapter<Object, ?> songs = adapter(openAlbum(show(new MusicDialog()), 2));
        assertEquals(10, songs.getData().size());
        // A failing next page, forced with loadMoreToLoading, must leave the load-more status at
        // Fail.
        server.failNext("music/music-play", 40000, "Busy");
        songs.getLoadMoreModule().loadMoreToLoading();
        idle();
        assertEquals(LoadMoreStatus.Fail, songs.getLoadMoreModule().getLoadMoreStatus());
    }

    @Test
    public void searchWithoutSongsClearsTheEarlierResults() throws InterruptedException {
        MusicDialog dialog = show(new MusicDialog());
        // The search box, its button and the results list (recyclerView1) all live in the
        // "javaClass" album list fragment's view.
        View list = dialog.getChildFragmentManager().findFragmentByTag("javaClass").requireView();
        EditText key = list.findViewById(R.id.etSearch);
        key.setText("Pop");
        list.findViewById(R.id.btnSearch).performClick();
        idle();
        BaseQuickAdapter<?, ?> found = (BaseQuickAdapter<?, ?>) ((RecyclerView) list.findViewById(R.id.recyclerView1)).getAdapter();
        // The test server returns 15 songs for "Pop".
        assertEquals(15, found.getData().size());
        // The second search is made a real second after the first, because idle does not advance
        // wall-clock time.
        Thread.sleep(1000);
        key.setText("Nothing like it");
        list.findViewById(R.id.btnSearch).performClick();
        idle();
        // A query with no matches must empty this same adapter and show its empty view rather than
        // keep the 15 earlier results.
        assertTrue(found.getData().isEmpty());
        assertTrue(found.hasEmptyView());
    }

    @Test
    public void recreatedDialogKeepsOneAlbumList() {
        // Replaces the base class's activity with one whose controller is kept, so show attaches
        // to it and recreate can rebuild it.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        show(new MusicDialog());
        controller.recreate();
        idle();
        // show tags a dialog with its simple class name, so the restored dialog is found as
        // "MusicDialog".
        MusicDialog dialog = (MusicDialog) controller.get().getSupportFragmentManager().findFragmentByTag("MusicDialog");
        int lists = 0;
        // Counting album list children: exactly one means the restored dialog did not add a second
        // list next to the restored one.
        for (androidx.fragment.app.Fragment f : dialog.getChildFragmentManager().getFragments()) {
            lists += f instanceof MusicAlbumListFragment ? 1 : 0;
        }
        assertEquals(1, lists);
    }

    @Test
    public void favouritesPlaylistSurvivesUncollectingAnOtherSongOrTheCurrentFirstOne() {
        MusicPlayPresenter queue = new MusicPlayPresenter();
        List<Music> favourites = new ArrayList<>(List.of(song(0, "a"), song(1, "b"), song(2, "c")));
        // Starts at position 0, song a.
        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("favorite", 1, 1, false, 3, favourites, 0)}));
        Music other = song(9, "z");
        other.setCollected(false);
        // Uncollecting z, which is not in the playlist, must leave all three songs and keep a
        // current.
        queue.updateCollected(other);
        assertEquals(3, queue.getState().getList().size());
        assertEquals("a", queue.getCurrentMusic().getUrl());

        Music a = song(0, "a");
        a.setCollected(false);
        // Uncollecting the current first song clears the current music, and the next advance plays
        // b.
        queue.updateCollected(a);
        assertNull(queue.getCurrentMusic());
        queue.advance();
        assertEquals("b", queue.getCurrentMusic().getUrl());
    }
}
