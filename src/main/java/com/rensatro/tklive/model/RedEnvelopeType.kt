package com.rensatro.tklive.model

/** A kind of red envelope the anchor can send. */
class RedEnvelopeType(val type: Int, val name: String?)
