package com.rensatro.tklive.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.landalin.xlib.eventbus.EventMessage;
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
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MusicTest extends ToolsTestBase {
    private final List<String> played = new ArrayList<>();
    private FrameLayout container;

    @Before
    public void floatingPanel() {
        container = new FrameLayout(activity);
        activity.setContentView(container);
        new MusicPanel(container).setAudioEffectManager(new TXAudioEffectManagerImpl() {
            @Override
            public boolean startPlayMusic(TXAudioEffectManager.AudioMusicParam param) {
                played.add(param.path);
                return super.startPlayMusic(param);
            }
        });
    }

    private BaseQuickAdapter<Object, ?> adapter(androidx.fragment.app.Fragment fragment) {
        return (BaseQuickAdapter<Object, ?>) ((RecyclerView) fragment.requireView().findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void albumsListedAndPlayingOneReachesTheAudioEffectManager() {
        MusicDialog dialog = show(new MusicDialog());
        BaseQuickAdapter<Object, ?> albums = adapter(dialog.getChildFragmentManager().findFragmentByTag("javaClass"));
        assertEquals(4, albums.getData().size());
        assertEquals("favorite", ((MusicAlbum) albums.getItem(0)).getId());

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
        albums.getOnItemClickListener().onItemClick(albums, container, 2);
        idleFor(400);
        MusicAlbumFragment album = null;
        for (androidx.fragment.app.Fragment f : dialog.getChildFragmentManager().getFragments()) {
            album = f instanceof MusicAlbumFragment ? (MusicAlbumFragment) f : album;
        }
        BaseQuickAdapter<Object, ?> songs = adapter(album);
        assertEquals(10, songs.getData().size());

        ImageView tag = new ImageView(activity);
        tag.setId(R.id.ivFavoriteTag);
        songs.getOnItemChildClickListener().onItemChildClick(songs, tag, 0);
        idle();
        assertEquals("1", server.received("music/music-collect").get(0).get("action"));
        assertTrue(((Music) songs.getItem(0)).getCollected());
        assertTrue(call(api.getMusicAlbumList("")).getInfo().contains("\"total\":1"));
    }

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
        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("a1", 1, 1, true, 15, page, 5)}));

        MusicPlayState more = queue.advance();
        assertEquals(6, queue.getState().getPosition());
        assertTrue(more.isAutoLoad());
        queue.execute(new EventMessage("PlayMusic", new Object[]{more}));
        assertEquals(15, queue.getState().getList().size());
        assertFalse(queue.getState().isHasMore());

        queue.getState().setPosition(14);
        assertNull(queue.advance());
        assertEquals("u0", queue.getCurrentMusic().getUrl());
    }

    @Test
    public void favouritesPlaylistDropsUncollectedSongAndSearchSongPlaysOnce() {
        MusicPlayPresenter queue = new MusicPlayPresenter();
        List<Music> favourites = new ArrayList<>(List.of(song(0, "a"), song(1, "b"), song(2, "c")));
        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("favorite", 1, 1, false, 3, favourites, 1)}));
        Music b = song(1, "b");
        b.setCollected(false);
        queue.updateCollected(b);
        assertEquals(2, queue.getState().getTotal());
        queue.advance();
        assertEquals("c", queue.getCurrentMusic().getUrl());

        queue.execute(new EventMessage("PlayMusic", new Object[]{new MusicPlayState("", 1, 0, false, 1, new ArrayList<>(List.of(song(3, "d"))), 0)}));
        assertTrue(queue.shouldClearPlaylist());
        assertNull(queue.advance());
        assertNull(queue.getCurrentMusic());
    }
}
