package com.rensatro.tklive.model

import android.graphics.Color
import com.google.gson.Gson
import java.io.Serializable

/**
 * The scrolling banner of a room. style 0 hidden, 1 full width, 2 boxed; sizeType picks the text
 * size; width, height, left and top are percent of the screen.
 */
class Streamer : Serializable {
    @JvmField var style = 0
    @JvmField var sizeType = 0
    @JvmField var content: String? = null
    @JvmField var textColor = "#FFFFFF"
    @JvmField var bgColor = "#80000000"
    @JvmField var width: String? = null
    @JvmField var height: String? = null
    @JvmField var left = 0f
    @JvmField var top = 0f

    /** The JSON object sent to the server. */
    override fun toString(): String = Gson().toJson(this)

    companion object {
        @JvmField
        val Type2TextSizes: Map<Int, Float> = mapOf(0 to 14f, 1 to 16f, 2 to 18f)

        @JvmStatic
        fun getColor(color: String): Int = Color.parseColor(color)
    }
}
