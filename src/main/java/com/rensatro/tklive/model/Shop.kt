package com.rensatro.tklive.model

/**
 * A shop near the anchor; an empty id marks the "all shops" entry.
 */
data class Shop(
    val id: String,
    val name: String,
    val logo: String?,
    val distance: String?,
    val tagline: String?,
    val address: String?
)
