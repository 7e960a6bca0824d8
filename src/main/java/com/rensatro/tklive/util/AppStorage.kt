package com.rensatro.tklive.util

import com.rensatro.tklive.TKApplication
import java.io.File

object AppStorage {

    /** A scratch directory in the app's cache, created when missing. */
    @JvmStatic
    fun getTempDir(): String {
        val dir = File(TKApplication.getContext().cacheDir, "temp")
        dir.mkdirs()
        return dir.path
    }
}
