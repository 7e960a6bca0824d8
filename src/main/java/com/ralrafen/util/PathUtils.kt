package com.ralrafen.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object PathUtils {

    /**
     * The file path behind a file or MediaStore uri, or null when it has none.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        val column = MediaStore.MediaColumns.DATA
        return context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(column)) else null
        }
    }
}
