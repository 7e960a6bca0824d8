package com.rensatro.tklive.model

import com.landalin.xlib.net.BaseResponse

/**
 * Every JSON reply carries code and message (in BaseResponse, which tells success by code);
 * servertime is the server clock in seconds.
 */
open class BaseResult : BaseResponse() {
    var servertime: Long = 0
}
