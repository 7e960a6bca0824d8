/*
 * Holds a music track's metadata plus mutable collected and playing flags.
 */
package com.rensatro.tklive.model

data class Music(
    val title: String,
    val thumbnail: String,
    val author: String,
    val duration: Int,
    val time: String,
    val hash: String,
    val code: Int,
    val url: String,
    val free: Boolean,
    var collected: Boolean
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var isPlaying = false
}
