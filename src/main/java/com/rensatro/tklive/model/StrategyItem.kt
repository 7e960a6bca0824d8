/*
 * Holds an item's id and title; as a data class, two items are equal when both match.
 */
package com.rensatro.tklive.model

data class StrategyItem(val id: String, val title: String)
