/*
 * Gson result with the type_options list (empty by default) and pay_num.
 */
package com.rensatro.tklive.model

import com.google.gson.annotations.SerializedName

data class LiveTypes(@SerializedName("type_options") val types: List<Label> = arrayListOf(), val pay_num: Int) : BaseResult()
