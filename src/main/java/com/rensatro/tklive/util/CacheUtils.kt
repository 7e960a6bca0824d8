package com.rensatro.tklive.util

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * The app's cache: the internal and the external cache directory.
 */
object CacheUtils {

    /** Their total size, e.g. "0B", "512.00KB", "1.50MB". */
    @JvmStatic
    fun getCacheSize(context: Context): String = formatSize(cacheDirs(context).sumOf { sizeOf(it) })

    /** Deletes what the cache directories hold, keeping the directories. */
    @JvmStatic
    fun clearCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun cacheDirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    @JvmStatic
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "${bytes}B"
        val units = arrayOf("KB", "MB", "GB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit])
    }
}
