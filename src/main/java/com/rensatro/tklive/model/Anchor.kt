package com.rensatro.tklive.model

/**
 * An anchor shown as a room ad. top and left are percent of the screen size, -1 when unset.
 */
data class Anchor(
    val id: String,
    val xuid: String,
    val name: String?,
    val thumb_pic: String?,
    val icon: String?,
    val live_status: Int,
    val popularity: String?,
    var is_show: Boolean,
    var top: Float = -1f,
    var left: Float = -1f
)
