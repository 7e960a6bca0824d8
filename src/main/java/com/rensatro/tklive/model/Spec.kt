package com.rensatro.tklive.model

/**
 * A product specification: its name and the values on offer.
 */
data class Spec(val label: String, val value: List<String>)
