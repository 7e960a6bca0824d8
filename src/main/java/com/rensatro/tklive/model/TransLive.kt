package com.rensatro.tklive.model

import com.google.gson.annotations.SerializedName

/**
 * A room that can be relayed; isTrans is true while this room relays it.
 */
data class TransLive(
    val id: String,
    val title: String?,
    val anchor: String?,
    val horizontal_icon: String?,
    @SerializedName("url") val streamUrl: StreamUrl?,
    var isTrans: Boolean
)
