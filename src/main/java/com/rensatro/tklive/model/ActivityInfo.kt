/*
 * Bundles an anchor's live status, rank, vote counts and unit with its Activity, extending
 * BaseResult.
 */
package com.rensatro.tklive.model

data class ActivityInfo (
    val is_live: Boolean,
    val assistance: String,
    val rank: Int,
    val today_num: Int,
    val type: Int,
    val available_vote_num: Int,
    val unit: String,
    val can_vote: Boolean,
    val anchor: Anchor,
    val activity: Activity
) : BaseResult()
