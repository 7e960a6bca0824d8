package com.rensatro.tklive.model

/** The room's gift total, its unit and the page with the full ranking. */
class GiftRankInit(val total: String?, val unit: String?, val url: String?) : BaseResult()
