package com.rensatro.tklive.model

/** An inviter on the invitation ranking, with the number of people invited. */
class Invitation(val name: String?, val thumb_pic: String?, val num: Int)
