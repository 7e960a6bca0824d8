package com.rensatro.tklive.model

/**
 * The commodities picked under one product type (key).
 */
data class SelectedCommodities(val key: Int, val value: List<Commodity>)
