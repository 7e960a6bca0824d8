/*
 * Copies a downloaded video into the device camera folder and returns its location with a content
 * Uri. saveVideo is the only public entry: it takes a file name from the video URL and a directory
 * from getSaveDirectory, then branches on SDK level. Before Android Q it writes a real file, looks
 * up its Uri by absolute path, inserts a MediaStore row or falls back to a file or FileProvider
 * Uri, and requests a media scan. From Q on it finds or inserts a MediaStore row by display name
 * and relative path and streams the bytes through the content resolver.
 */
package com.rensatro.tklive.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.RomUtils
import java.io.File
import java.io.OutputStream
import java.net.URL

class VideoSaver {

    companion object {

        /**
         * Registers a new mp4 entry under the relative path dir, using fileName as description,
         * display name and title; returns null when the resolver refuses the insert.
         */
        @RequiresApi(Build.VERSION_CODES.Q)
        private fun insertVideoUri(context: Context, dir: String, fileName: String): Uri? {
            val contentValue = ContentValues().apply {
                put(MediaStore.Video.Media.DESCRIPTION, fileName)
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.TITLE, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, dir)
            }
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            return context.contentResolver.insert(uri, contentValue)
        }

        /**
         * Streams source into target in MAX_BUFFER_LEN chunks, stopping at the first read that
         * returns zero or less; use closes both streams even when a read or write throws.
         */
        private fun copyFile(source: File, target: File) {
            source.inputStream().buffered().use { input ->
                val output = target.outputStream().buffered(MAX_BUFFER_LEN)
                output.use { out ->
                    val buffer = ByteArray(MAX_BUFFER_LEN)
                    while (true) {
                        val len = input.read(buffer)
                        if (len <= 0) break
                        out.write(buffer, 0, len)
                    }
                }
            }
        }


        /**
         * Only the missing parent directories are created here; the file itself is created later,
         * when copyFile opens its output stream, which truncates any existing file of that name.
         */
        private fun createFileWithParents(parent: String, name: String): File {
            val f = File(parent, name)
            f.parentFile!!.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            return f
        }

        // Absolute camera folder before Android Q, a MediaStore relative path from Q on
        private fun getSaveDirectory(): String {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // When RomUtils.isVivo() is true, the camera folder sits directly under the
                // external storage root instead of inside DCIM.
                val dir = if (RomUtils.isVivo()) {
                    File(Environment.getExternalStorageDirectory(), "相机")
                } else {
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                }
                dir.absolutePath
            } else {
                // No trailing separator, for example DCIM/Camera; queryUriByName and saveVideo add
                // it where needed.
                Environment.DIRECTORY_DCIM + File.separator + "Camera"
            }
        }
        /**
         * Keeps only the last path segment, since URL.path excludes the query: /v/clip gives
         * clip.mp4, while /v/x.mov stays x.mov. Any dot counts as an extension. A malformed string
         * makes the URL constructor throw.
         */
        private fun fileNameFromUrl(strUrl: String): String {
            val url = URL(strUrl)
            var path = url.path
            path = path.substring(path.lastIndexOf("/") + 1)
            if (!path.contains(".")) {
                path += ".mp4"
            }
            return path
        }

        /**
         * Builds a content Uri from the _ID of the first row whose DATA equals path; returns null
         * when nothing matches or the query yields no cursor.
         */
        private fun queryUriByPath(context: Context, path: String?): Uri? {
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.VideoColumns._ID),
                "${MediaStore.Video.VideoColumns.DATA}=?",
                arrayOf(path),
                null
            )?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)
                    val id = it.getLong(columnIndex)
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                }
            }
            return null
        }
        /**
         * Name and relative path must both match, so the same name in another folder is not
         * reused; the first matching row wins.
         */
        @RequiresApi(Build.VERSION_CODES.Q)
        private fun queryUriByName(context: Context, dirPath: String?, displayName: String?): Uri? {
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.VideoColumns._ID),
                "${MediaStore.Video.VideoColumns.DISPLAY_NAME}=? AND ${MediaStore.Video.VideoColumns.RELATIVE_PATH}=?",
                // The store keeps RELATIVE_PATH with a trailing separator.
                arrayOf(displayName, dirPath + File.separator),
                null
            )?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)
                    val id = it.getLong(columnIndex)
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                }
            }
            return null
        }

        /**
         * The returned string is a real absolute path before Q and, from Q on, the relative path
         * joined with the name, for example DCIM/Camera/clip.mp4.
         */
        @Suppress("DEPRECATION")
        fun saveVideo(
            context: Context,
            sourceFile: File,
            videoUrl: String
        ): Pair<String, Uri> {
            val dirPath = getSaveDirectory()
            var name = fileNameFromUrl(videoUrl)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val file = createFileWithParents(dirPath, name).apply {
                    copyFile(sourceFile, this)
                }
                sourceFile.delete()
                // Reusing a row already registered for this path avoids inserting a duplicate
                // entry.
                var uri = queryUriByPath(context, file.absolutePath)
                if (uri == null) {
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/*")
                    values.put(MediaStore.Video.Media.DATA, file.absolutePath)
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                    uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    // If the insert fails, fall back to a file Uri below N and a FileProvider Uri
                    // from N on, where sharing file Uris with other apps throws
                    // FileUriExposedException.
                    uri ?: run {
                        uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            Uri.fromFile(file)
                        } else {
                            FileProvider.getUriForFile(
                                context,
                                "com.wxbocai.live.file.provider",
                                file
                            )
                        }
                    }
                }
                // Asks the scanner to index the file so gallery apps list it; the call returns at
                // once with no completion callback.
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
                return Pair(file.absolutePath, uri!!)
            } else {
                // If a video with the same display name is already registered in the folder, its
                // Uri is reused and overwritten, as the file is before Q.
                var uri = queryUriByName(context, dirPath, name)
                if (uri == null) {
                    // A failed insert throws before any bytes are written, so the source file is
                    // kept.
                    uri = insertVideoUri(context, dirPath, name) ?: throw RuntimeException("create file uri field")
                }
                val input = sourceFile.inputStream().buffered()
                var out: OutputStream? = null
                try {
                    // Mode "wt" truncates, so a reused entry that held a longer video does not
                    // keep its old trailing bytes.
                    out = context.contentResolver.openOutputStream(uri!!, "wt")
                    out?.let {
                        val buffer = ByteArray(MAX_BUFFER_LEN)
                        var len = 0
                        // Copies until read returns -1, storing each chunk length in len for the
                        // write.
                        while ((input.read(buffer).also { i -> len = i }) != -1) {
                            out.write(buffer, 0, len)
                        }
                        out.flush()
                    }
                } finally {
                    // Both streams close even if a write throws; the exception then propagates and
                    // the source file is not deleted.
                    input.close()
                    out?.close()
                }
                sourceFile.delete()
                return Pair(dirPath + File.separator + name, uri!!)
            }
        }

        /**
         * 128 KiB, used for the copy buffers in both branches and as the BufferedOutputStream size
         * in copyFile.
         */
        private const val MAX_BUFFER_LEN = 128 * 1024

    }

}
