/*
 * Converts between file paths and URIs. From Android 7, getUri returns a FileProvider content URI,
 * and a file URI below that. getPath reverses a FileProvider URI by mapping its first path segment
 * to one of four app or storage roots and joining the remaining segments.
 */
package com.rensatro.tklive.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

/**
 * File path to uri and back; from Android 7 the uri is a FileProvider one of the given authority
 * (roots as in res/xml/file_paths.xml).
 */
object FileUriHelper {

    @JvmStatic
    fun getUri(context: Context, path: String, authority: String): Uri {
        val file = File(path)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, authority, file)
        } else {
            Uri.fromFile(file)
        }
    }

    @JvmStatic
    fun getPath(context: Context, uri: Uri?, authority: String): String? {
        if (uri == null) return null
        // Any URI of another authority, such as a file URI, yields its path part unchanged.
        if (uri.authority != authority) return uri.path
        val segments = uri.pathSegments
        val root = when (segments.firstOrNull()) {
            "external" -> Environment.getExternalStorageDirectory()
            "external_files" -> context.getExternalFilesDir(null)
            "cache" -> context.cacheDir
            "files" -> context.filesDir
            else -> null
        } ?: return null
        // For example, a URI with segments cache/temp/picked.jpg becomes cacheDir/temp/picked.jpg;
        // an unknown first segment, or a missing external files dir, yields null.
        return File(root, segments.drop(1).joinToString(File.separator)).path
    }
}
