/*
 * Passes a colour and the integer radius, as a float, to AppUtils.createRoundRectDrawable.
 */
package com.rensatro.tklive.util

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

object DrawableUtils {

    @JvmStatic
    fun createRoundRectDrawable(@ColorInt color: Int, radius: Int): Drawable =
        AppUtils.createRoundRectDrawable(color, radius.toFloat())
}
