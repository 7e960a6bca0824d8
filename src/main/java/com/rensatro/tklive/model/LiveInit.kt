package com.rensatro.tklive.model

/**
 * Room state loaded when the pusher starts: MQTT topics, counters, plugins' settings and ads.
 * never_receive / acc_never_receive are 2 when PK / meeting invitations are refused.
 */
data class LiveInit(
    val isSysMain: Boolean,
    val topic: String,
    val commonTopic: String,
    val clientId: String,
    val head_url: String?,
    val fans_num: String?,
    val like_num: String?,
    var popularity: String?,
    var spectator: String?,
    var spectator_online: String?,
    val live_gifts: Boolean,
    val pk_show: Boolean,
    val acc_show: Boolean,
    val never_receive: Int,
    val acc_never_receive: Int,
    var visitor_speak: Int,
    val union_url: String?,
    val content: String?,
    val welcome: String?,
    val shareInfo: ShareInfo?,
    var activity: ActivityInit,
    val lev: LevInfo?,
    val vip: DisplayUsers?,
    val online_user: DisplayUsers?,
    val streamer: Streamer?,
    val define: ListModel<PictureAd>?,
    val products: List<Commodity>?,
    val products_position: Position?,
    val live: List<Anchor>?,
    val union_live: Anchor?
) : BaseResult() {

    class DisplayUsers {
        var list: ArrayList<UserInfo> = ArrayList()
        var total = 0
    }
}
