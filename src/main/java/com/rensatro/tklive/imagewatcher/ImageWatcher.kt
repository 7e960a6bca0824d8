/*
 * Shows a full-screen ViewPager2 of images with a page counter, attaching itself to the activity's
 * content view on show and detaching on dismiss. show swaps in the URI list, refreshes the adapter
 * and jumps to the tapped image. It then takes focus so the key listener receives Back. Every
 * page's ImageView closes the preview on tap. The adapter and the counter both read the shared
 * uris field.
 */
package com.rensatro.tklive.imagewatcher

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.net.Uri
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide

/**
 * A full-screen image preview laid over the activity: swipe between the images, tap or Back to
 * close. Nothing is shown while disabled.
 */
class ImageWatcher(context: Context) : FrameLayout(context) {
    private val pager = ViewPager2(context)
    private val indicator = TextView(context)
    /**
     * Replaced on each show; the adapter's item count and the counter's total come from it.
     */
    private var uris: List<Uri> = emptyList()

    init {
        setBackgroundColor(Color.BLACK)
        // This lets requestFocus in show take focus, so key events, including Back, reach the key
        // listener below.
        isFocusableInTouchMode = true
        pager.adapter = PageAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Positions start at 0, so the second of five images reads 2/5.
                indicator.text = "${position + 1}/${uris.size}"
            }
        })
        addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        indicator.setTextColor(Color.WHITE)
        indicator.textSize = 15f
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = (40 * resources.displayMetrics.density).toInt() })
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) dismiss()
            // Returns true for both the down and up events of Back, so the key is consumed here;
            // other keys are passed on.
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    /**
     * While disabled, show returns without attaching anything.
     */
    fun setOption(enabled: Boolean) = setEnabled(enabled)

    /**
     * Opens at the image of the tapped view (its key in images); uris holds every image in order.
     */
    fun show(source: ImageView, images: SparseArray<ImageView>, uris: List<Uri>) {
        if (!isEnabled || uris.isEmpty()) return
        this.uris = uris
        pager.adapter?.notifyDataSetChanged()
        val index = images.indexOfValue(source)
        // The tapped view's key in images is used as the page, clamped to the list. For example,
        // key 7 with 5 uris opens page 4. A view not found in images opens the first page.
        val position = if (index < 0) 0 else images.keyAt(index).coerceIn(0, uris.size - 1)
        pager.setCurrentItem(position, false)
        indicator.text = "${position + 1}/${uris.size}"
        // The view attaches itself only once, so a repeated show reuses the attached view.
        if (parent == null) {
            activity().findViewById<ViewGroup>(android.R.id.content)!!
                .addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        requestFocus()
    }

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun activity(): Activity {
        var c = context
        // Walks down the ContextWrapper base contexts until it reaches the hosting Activity, whose
        // content view receives the preview.
        while (c !is Activity) c = (c as ContextWrapper).baseContext
        return c
    }

    private inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = uris.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setOnClickListener { dismiss() }
            }
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Glide loads the URI and scales it into the reused ImageView, replacing any earlier
            // load into that view.
            Glide.with(holder.itemView).load(uris[position]).into(holder.itemView as ImageView)
        }
    }
}
