/*
 * Adapts a title string to the tab layout's entity interface, returning 0 for both icons.
 */
package com.rensatro.tklive.model

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * A text-only tab.
 */
class SimpleTabEntity(private val title: String) : CustomTabEntity {
    override fun getTabTitle() = title
    override fun getTabSelectedIcon() = 0
    override fun getTabUnselectedIcon() = 0
}
