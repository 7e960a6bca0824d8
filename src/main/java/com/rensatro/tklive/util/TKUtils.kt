/*
 * Hands a colour and four corner radii unchanged to AppUtils.createCornerRadiiDrawable, as a
 * static method for Java callers.
 */
package com.rensatro.tklive.util

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

object TKUtils {

    /** Radii from the top left, clockwise. */
    @JvmStatic
    fun createDrawable(@ColorInt color: Int, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float): Drawable =
        AppUtils.createCornerRadiiDrawable(color, topLeft, topRight, bottomRight, bottomLeft)
}
