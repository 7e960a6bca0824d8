package com.rensatro.tklive.model

/**
 * Paging state of a list screen that also offers a search: the plain list and the search results
 * keep separate offsets and hasMore, and only the plain list is cached in [list].
 */
class ListDataHolder<T> {
    var list: MutableList<T> = ArrayList()
    var isSearch = false
    var offset = 0
    var searchOffset = 0
    var hasMore = false
    var searchHasMore = false
    /** true when the last request failed */
    var isRequestedErr = false
        private set

    fun initSearch() {
        isSearch = true
        searchOffset = 0
        searchHasMore = false
    }

    fun setRequested() {
        isRequestedErr = false
    }

    fun setRequestedErr() {
        isRequestedErr = true
    }

    /** total is not kept: the lists page by offset and hasMore alone. */
    fun setStatusData(total: Int, offset: Int, hasMore: Boolean) {
        if (isSearch) {
            searchOffset = offset
            searchHasMore = hasMore
        } else {
            this.offset = offset
            this.hasMore = hasMore
        }
    }
}
