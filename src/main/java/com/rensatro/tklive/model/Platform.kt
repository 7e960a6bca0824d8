package com.rensatro.tklive.model

/**
 * A platform the user can log in to, with num live rooms.
 */
data class Platform(val platform_id: String, val name: String?, val icon: String?, val num: Int)
