package com.rensatro.tklive.model

import com.google.gson.Gson

/**
 * A picture ad over the room. Sizes and positions are percent of the screen (heights of its
 * width); link_type 0 is a link, otherwise a product (goods_name).
 */
class PictureAd(
    val id: Int,
    val picUrl: String?,
    val link: String?,
    val link_type: Int,
    val goods_name: String?,
    val originWidth: Float,
    val originHeight: Float,
    var scale: Float = 1f,
    var width: Float = 0f,
    var height: Float = 0f,
    var left: Float = 0f,
    var top: Float = 0f,
    var is_show: Int = 1
) {
    /** true until the ad is first placed on screen */
    @Transient
    var isNewBuild = false

    /** The JSON object sent to the server. */
    override fun toString(): String = Gson().toJson(this)
}
