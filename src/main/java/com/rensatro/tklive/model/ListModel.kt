package com.rensatro.tklive.model

/**
 * One page of a list reply. offset is the offset of the next page (1 after the first page).
 */
class ListModel<T> @JvmOverloads constructor(
    val list: ArrayList<T> = ArrayList(),
    val offset: Int = 0,
    val total: Int = 0,
    val hasMore: Boolean = false
) : BaseResult() {
    val can_post: Boolean = false
    val is_show: Boolean = false
    val rank: Int = 0
    val amount: String = ""
    val unit: String = ""
    val info: String = ""
    val url: String = ""
}
