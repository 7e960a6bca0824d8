package com.rensatro.tklive.model

/**
 * Paging state of a list screen that also offers a search: the plain list and the search results
 * keep separate offsets, and only the plain list is cached in [list].
 */
class ListDataHolder<T> {
    var list: MutableList<T> = ArrayList()
    var isSearch = false
    var offset = 0
    var searchOffset = 0
    var total = 0
    var searchTotal = 0
    var hasMore = false
    var searchHasMore = false
    /** true once a request has answered, false while none has */
    var isRequested = false
    var isRequestedErr = false

    fun initSearch() {
        isSearch = true
        searchOffset = 0
        searchTotal = 0
        searchHasMore = false
    }

    fun setRequested() {
        isRequested = true
        isRequestedErr = false
    }

    fun setRequestedErr() {
        isRequestedErr = true
    }

    fun setStatusData(total: Int, offset: Int, hasMore: Boolean) {
        if (isSearch) {
            searchTotal = total
            searchOffset = offset
            searchHasMore = hasMore
        } else {
            this.total = total
            this.offset = offset
            this.hasMore = hasMore
        }
    }
}
