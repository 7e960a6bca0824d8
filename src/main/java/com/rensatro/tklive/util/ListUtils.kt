/*
 * Fills BaseQuickAdapter lists from paged replies and supplies their empty views. setListData
 * reads paging state from a ListDataHolder: page offsets, has-more flags, the error flag, search
 * mode and a cached copy of the plain list. It then replaces or appends rows, sets the empty view
 * and ends the load-more state. ListEmpty makes the empty view from texts and images gathered by
 * its Builder.
 */
package com.rensatro.tklive.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.rensatro.tklive.model.ListDataHolder
import com.wxbocai.live.R

object ListUtils {

    interface EmptyViewFactory {
        /** The view a list shows when it has nothing: after a failure, for a search, or plain. */
        fun getEmptyView(isError: Boolean, isSearch: Boolean): View
    }

    /**
     * Built only through Builder.build, and it keeps the builder itself, so setters called on that
     * builder later change the views made afterwards.
     */
    class ListEmpty private constructor(private val builder: Builder) : EmptyViewFactory {

        override fun getEmptyView(isError: Boolean, isSearch: Boolean): View = with(builder) {
            val view = LayoutInflater.from(context).inflate(R.layout.view_empty, null)
            // An error shows the fixed failure text with no image or hint. A search shows the
            // search text, image and hint, and a plain list shows the empty text and image. An
            // image id of 0 leaves ivEmpty as the layout has it.
            val text = if (isError) "加载失败" else if (isSearch) searchText else emptyText
            val image = if (isError) 0 else if (isSearch) searchImage else emptyImage
            val hint = if (isError || !isSearch) null else searchHint
            view.findViewById<TextView>(R.id.tvText)!!.text = text
            if (image != 0) {
                view.findViewById<ImageView>(R.id.ivEmpty)!!.apply { setImageResource(image); visibility = View.VISIBLE }
            }
            if (hint != null) {
                view.findViewById<TextView>(R.id.tvHint)!!.apply { this.text = hint; visibility = View.VISIBLE }
            }
            view
        }

        class Builder(internal val context: Context) {
            internal var emptyText = "暂无数据"
            internal var emptyImage = 0
            internal var searchText = "没有搜索结果"
            internal var searchImage = 0
            internal var searchHint: String? = null

            fun setEmptyContent(text: String, @DrawableRes image: Int) = apply {
                emptyText = text
                emptyImage = image
            }

            /**
             * Same as setEmptyContent.
             */
            fun setEmptyHint(text: String, @DrawableRes image: Int) = setEmptyContent(text, image)

            fun setEmptyText(text: String) = apply { emptyText = text }

            /**
             * Same as setEmptyText.
             */
            fun empty(text: String) = setEmptyText(text)

            fun setSearchEmpty(text: String, @DrawableRes image: Int, hint: String) = apply {
                searchText = text
                searchImage = image
                searchHint = hint
            }

            fun build() = ListEmpty(this)
        }
    }

    /**
     * Shows a reply page (after holder.setStatusData) or, with a null list, either the failure or
     * the cached plain list (when a search is left). The first page (offset 1) replaces the rows,
     * later pages append; only the plain list is cached in the holder.
     */
    @JvmStatic
    fun <T> setListData(adapter: BaseQuickAdapter<T, *>, holder: ListDataHolder<T>, list: MutableList<T>?, empty: EmptyViewFactory?) {
        val loadMore = adapter.loadMoreModule
        val isSearch = holder.isSearch
        // A null list means no new page. After an error, the code shows the failure view when
        // there are no rows, or marks load-more as failed, and returns without touching the paging
        // footer. Otherwise the rows are restored from the cached plain list.
        if (list == null) {
            if (holder.isRequestedErr) {
                if (adapter.data.isEmpty()) {
                    empty?.let { adapter.setEmptyView(it.getEmptyView(true, isSearch)) }
                } else {
                    loadMore.loadMoreFail()
                }
                return
            }
            adapter.setList(ArrayList(holder.list))
        } else {
            // Offset 1 is the first page. A search at searchOffset 1 replaces the rows, while the
            // plain list at offset 3 appends to them.
            val firstPage = (if (isSearch) holder.searchOffset else holder.offset) == 1
            if (firstPage) adapter.setList(list) else adapter.addData(list)
            if (!isSearch) {
                // The cache holds its own copy rather than the list handed to the adapter. Search
                // pages are never cached, so leaving a search restores the plain rows.
                if (firstPage) holder.list = ArrayList(list) else holder.list.addAll(list)
            }
        }
        // Checked after the rows change, so the empty view also covers a first page that came back
        // empty.
        if (adapter.data.isEmpty()) {
            empty?.let { adapter.setEmptyView(it.getEmptyView(false, isSearch)) }
        }
        // loadMoreComplete allows the next page to be requested, and loadMoreEnd shows the end
        // footer.
        if (if (isSearch) holder.searchHasMore else holder.hasMore) loadMore.loadMoreComplete() else loadMore.loadMoreEnd()
    }
}
