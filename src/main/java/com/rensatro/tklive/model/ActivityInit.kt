/*
 * Carries whether an activity has started, its aid, rank, url and start time.
 */
package com.rensatro.tklive.model

data class ActivityInit(
    val is_start: Boolean,
    val aid: String,
    val rank: Int,
    val url: String,
    val start_time: Long
)
