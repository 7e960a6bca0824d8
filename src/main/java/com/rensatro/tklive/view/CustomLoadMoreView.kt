/*
 * A load-more footer that inflates the library's standard layout and changes only the "no more"
 * line. Text, size and colour take effect only if set before getRootView inflates a footer. Null
 * text or colour, or a size of 0 or less, leaves the layout's own value.
 */
package com.rensatro.tklive.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wxbocai.live.R

/**
 * The library's load-more footer whose "no more" line shows the given text, size and colour.
 */
class CustomLoadMoreView : BaseLoadMoreView() {
    private var text: CharSequence? = null
    private var textSize = 0f
    private var textColor: Int? = null

    fun setText(text: CharSequence) {
        this.text = text
    }

    fun setTextSize(sp: Float) {
        textSize = sp
    }

    fun setTextColor(color: Int) {
        textColor = color
    }

    override fun getRootView(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.brvah_quick_view_load_more, parent, false)
        // Takes the end view's first child to be its TextView, so the cast depends on the library
        // layout's structure.
        val endText = view.findViewById<ViewGroup>(R.id.load_more_load_end_view)!!.getChildAt(0) as TextView
        text?.let { endText.text = it }
        if (textSize > 0f) endText.textSize = textSize
        textColor?.let { endText.setTextColor(it) }
        return view
    }

    /**
     * Each state view is found by the library layout's ids, so the layout inflated above must be
     * that one.
     */
    override fun getLoadingView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_loading_view)

    override fun getLoadComplete(holder: BaseViewHolder): View = holder.getView(R.id.load_more_load_complete_view)

    override fun getLoadEndView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_load_end_view)

    override fun getLoadFailView(holder: BaseViewHolder): View = holder.getView(R.id.load_more_load_fail_view)
}
