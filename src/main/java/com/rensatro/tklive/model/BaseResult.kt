package com.rensatro.tklive.model

/**
 * Every JSON reply carries code and message; servertime is the server clock in seconds.
 */
open class BaseResult {
    var code: Int = 0
    var message: String? = null
    var servertime: Long = 0
}
