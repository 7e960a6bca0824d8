package com.rensatro.tklive.model

/** One line of the red envelope summary: a name, an amount and a count. */
class RedEnvelopeData(val name: String?, val value: String?, val num: Int)
