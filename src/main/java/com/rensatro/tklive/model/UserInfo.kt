package com.rensatro.tklive.model

import com.google.gson.annotations.SerializedName

/**
 * A viewer. lev is the VIP level; rank and total are the viewer's place and contribution.
 */
data class UserInfo(
    val id: String = "",
    val name: String = "",
    val thumb_pic: String = "",
    val lev: String? = null,
    val rank: Int = 0,
    val total: String = "",
    @SerializedName("is_focus") private var focus: Boolean = false
) {
    val levInt: Int
        get() = lev?.toIntOrNull() ?: 0

    fun is_focus() = focus

    fun set_focus(focus: Boolean) {
        this.focus = focus
    }
}
