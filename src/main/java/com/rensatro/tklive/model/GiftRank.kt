package com.rensatro.tklive.model

/** One viewer on the gift (or fans) list: total is what they gave. */
class GiftRank(val name: String?, val thumb_pic: String?, val total: String?)
