package com.rensatro.tklive.model

/**
 * An entry of the pusher's "more" panel; checkable entries keep isChecked.
 */
data class MoreItem(val type: Int, val name: String, val icon: Int, var isChecked: Boolean = false)
