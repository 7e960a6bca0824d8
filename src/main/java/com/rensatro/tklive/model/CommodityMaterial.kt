/*
 * Immutable data class bundling a material's name, logo, content and mutable picture list with its
 * Commodity.
 */
package com.rensatro.tklive.model

import java.util.ArrayList

data class CommodityMaterial(
    val id: String,
    val name: String,
    val logo: String,
    val content: String,
    val wid: String,
    val unid: String,
    val user_id: String,
    val created_at: String,
    val pictures: ArrayList<String>,
    val product: Commodity
)
