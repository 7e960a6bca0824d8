package com.rensatro.tklive.util

object TimeUtil {

    @JvmStatic
    fun getServerTime() = AppUtils.getServerTime()
}
