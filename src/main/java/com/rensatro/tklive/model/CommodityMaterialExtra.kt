/*
 * Result type extending BaseResult with an optional spec list and optional strings.
 */
package com.rensatro.tklive.model

import android.graphics.Bitmap
import java.util.ArrayList

data class CommodityMaterialExtra(
    val spec: ArrayList<Spec>?,
    val url: String,
    val username: String,
    val thumb_pic: String,
    val help_subsidy: String?,
    val yj: String?
) : BaseResult() {
    /**
     * Body property: excluded from equals, hashCode and copy; starts null.
     */
    var qrCode: Bitmap? = null
}
