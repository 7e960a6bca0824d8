package com.rensatro.tklive;

/**
 * Music event-bus tags; MusicPlay and PlayMusic, MusicStart and CurrentMusicChanged are one event each.
 */
public final class EventTag {
    private EventTag() {
    }

    public static final String PlayMusic = "PlayMusic";
    public static final String MusicPlay = PlayMusic;
    public static final String SetMusicFavorite = "SetMusicFavorite";
    public static final String MusicStart = "MusicStart";
    public static final String CurrentMusicChanged = MusicStart;
}
