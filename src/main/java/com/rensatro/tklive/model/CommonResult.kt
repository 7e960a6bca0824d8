/*
 * Flat result type extending BaseResult with string fields and a live flag; only data is
 * reassignable.
 */
package com.rensatro.tklive.model

data class CommonResult(
    val result: String,
    var data: String,
    val title: String,
    val content: String,
    val info: String,
    val type: String,
    val id: String,
    val num: String,
    val is_live: Boolean
) : BaseResult()
