/*
 * Holds the figures for the end page and is Serializable, so it can be passed as a whole. Their
 * property setters are private, so callers fill in liveId and showStatistics through the explicit
 * setter methods.
 */
package com.rensatro.tklive.model

import java.io.Serializable

/**
 * The figures of a finished live, shown by the end page.
 */
data class LiveResult(
    val time_str: String?,
    val play_num: String?,
    val new_concerns: String?,
    val new_gifts: String?,
    val new_order: String?,
    val head_url: String?,
    val census_url: String?,
    val open_record: Boolean
) : BaseResult(), Serializable {

    var liveId: String? = null
        private set

    var showStatistics = false
        private set

    fun setLiveId(liveId: String?) {
        this.liveId = liveId
    }

    fun setShowStatistics(showStatistics: Boolean) {
        this.showStatistics = showStatistics
    }
}
