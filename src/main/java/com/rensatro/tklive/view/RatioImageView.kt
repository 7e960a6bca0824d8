package com.rensatro.tklive.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView kept at a ratio written as in ConstraintLayout: "H,16:9" sizes the height from the
 * width, "W,16:9" the width from the height (width:height).
 */
class RatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var sizeWidth = false
    private var ratio = 0f

    fun setRatio(ratio: String) {
        val parts = ratio.split(",")
        sizeWidth = parts.size > 1 && parts[0].trim().equals("W", true)
        val (w, h) = parts.last().split(":").map { it.trim().toFloat() }
        this.ratio = w / h
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratio <= 0f) return
        if (sizeWidth) {
            setMeasuredDimension((measuredHeight * ratio).toInt(), measuredHeight)
        } else {
            setMeasuredDimension(measuredWidth, (measuredWidth / ratio).toInt())
        }
    }
}
