package com.rensatro.tklive.model

/**
 * A music album of total songs.
 */
data class MusicAlbum(val id: String, val icon: String?, val name: String?, val total: Int, val desc: String?) {
    /** Declared in the body, so equals and copies ignore it. */
    var isPlaying = false
}
