package com.rensatro.tklive.model

/** A sent red envelope: amount in yuan, split into num parts, get_num of them taken. */
class RedEnvelope(val id: String, val title: String?, val amount: String?, val num: Int, val get_num: Int)
