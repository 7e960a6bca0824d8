/*
 * Downloads images with Glide and copies each downloaded file either into the shared Pictures
 * folder or into a subfolder of the app's own external storage, then reports every saved copy to a
 * SaveCallback. Each public save method builds one RxJava chain: the Glide request starts on an io
 * thread, the copy runs in a map step on io, and the callbacks run on the Android main thread.
 * Below Android Q the gallery copy is written to an absolute file path and registered in the media
 * store, while from Q it is written through a MediaStore entry addressed by a relative path. After
 * a successful copy the downloaded file is deleted. The class keeps only the latest subscription,
 * so dispose() stops whichever save was started last.
 */
package com.rensatro.tklive.util

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicInteger

class ImageSaver {

    /**
     * Overwritten by every save call, so dispose() reaches only the chain started most recently.
     */
    private var disposable: Disposable? = null

    /**
     * Returns null when the resolver refuses the row, which saveToGallery turns into an error;
     * relativePath is the value from getPicturesDir, so the entry lands in shared Pictures.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun insertMediaUri(context: Context, relativePath: String, fileName: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName)
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName)
            put(MediaStore.Images.ImageColumns.TITLE, fileName)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType(fileName))
            put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath)
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Only the parent folders are created here; the file itself is created, or truncated if it
     * exists, when copyFile opens its output stream.
     */
    private fun prepareFile(dir: String, fileName: String): File {
        val target = File(dir, fileName)
        val parent = target.parentFile!!
        if (!parent.exists()) {
            parent.mkdirs()
        }
        return target
    }

    /**
     * useCache picks the external cache folder over the external files folder; either way the
     * result is an absolute path inside storage owned by the app.
     */
    private fun getCacheFilePath(context: Context, useCache: Boolean, subDir: String): String {
        val base = if (useCache) {
            File(context.externalCacheDir, subDir)
        } else {
            File(context.getExternalFilesDir(""), subDir)
        }
        return base.absolutePath
    }

    /**
     * Below Q this is an absolute path that files are written to directly; from Q it is a relative
     * path for the RELATIVE_PATH column, because scoped storage gives no direct file access.
     */
    private fun getPicturesDir(): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CommunityLive").absolutePath
        } else {
            Environment.DIRECTORY_PICTURES + File.separator + "CommunityLive"
        }
    }

    /**
     * Takes the last path segment of the URL, ignoring its query: a path of /a/b/photo.png gives
     * photo.png, and /img/123 has no dot so it gives 123.jpg; a malformed URL makes the URL
     * constructor throw, which ends the Rx chain through onError.
     */
    private fun getFileNameFromUrl(url: String): String {
        val u = URL(url)
        val path = u.path
        val name = path.substring(path.lastIndexOf("/") + 1)
        return if (name.contains(".")) name else "$name.jpg"
    }

    /** The picture's type from its file name's extension, as the media store takes no wildcard type. */
    private fun mimeType(fileName: String) = URLConnection.guessContentTypeFromName(fileName) ?: "image/jpeg"

    /**
     * Used only below Q, where the DATA column holds absolute paths; finding an existing row lets
     * a repeated save reuse its URI instead of adding a second row for the same file.
     */
    private fun findImageUriByPath(context: Context, path: String): Uri? {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = MediaStore.Images.ImageColumns.DATA + "=?"
        val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, arrayOf(path), null)
        cursor?.use {
            // Only the first matching row is used; a null cursor or no rows gives null.
            if (it.moveToFirst()) {
                val index = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val id = it.getLong(index)
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            }
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun findImageUriByName(context: Context, relativePath: String, displayName: String): Uri? {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        // Matches the name within the folder only; the store keeps RELATIVE_PATH with a trailing
        // separator.
        val selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + "=? AND " + MediaStore.Images.ImageColumns.RELATIVE_PATH + "=?"
        val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, arrayOf(displayName, relativePath + File.separator), null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val id = it.getLong(index)
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            }
        }
        return null
    }

    /**
     * The source is opened first, so a missing source fails before the destination is created or
     * truncated; the finally block closes both streams, and closing the buffered output flushes
     * its last bytes.
     */
    @Throws(IOException::class)
    private fun copyFile(source: File, dest: File) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            inputStream = FileInputStream(source).buffered()
            outputStream = FileOutputStream(dest).buffered(BUFFER_SIZE)
            inputStream.copyTo(outputStream, BUFFER_SIZE)
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }

    /**
     * Returns the saved location as a path plus a URI, and throws on failure so the Rx chain
     * reports it; the path is absolute below Q but relative from Q, so callers must not treat it
     * as a File path on newer devices.
     */
    @Throws(Exception::class)
    private fun saveToGallery(context: Context, file: File, url: String): Pair<String, Uri> {
        val dir = getPicturesDir()
        val name = getFileNameFromUrl(url)
        var fileUri: Uri?
        var destPath: String
        // Below Q: copy to the public folder, drop the downloaded file, then find or create the
        // media store row so the gallery shows the image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val destFile = prepareFile(dir, name)
            copyFile(file, destFile)
            file.delete()
            destPath = destFile.absolutePath
            fileUri = findImageUriByPath(context, destPath)
            if (fileUri == null) {
                val value = ContentValues().apply {
                    put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType(name))
                    put(MediaStore.Images.ImageColumns.DATA, destFile.absolutePath)
                }
                val contentUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value)
                // When the insert returns null the copy still exists, so a file URI is built
                // instead: a plain file URI before N, and from N a FileProvider content URI, since
                // exposing file URIs to other apps is rejected there.
                fileUri = contentUri ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(destFile)
                } else {
                    FileProvider.getUriForFile(context, FILE_PROVIDER, destFile)
                }
            }
        } else {
            // Scoped storage: the image is written through a MediaStore entry instead of a file path.
            // An entry of the same name in the folder is reused and overwritten, as a file is below Q.
            fileUri = findImageUriByName(context, dir, name)
            if (fileUri == null) {
                // Without an entry there is nowhere to write, so the save fails and the caller
                // receives onError.
                fileUri = insertMediaUri(context, dir, name) ?: throw RuntimeException("create file uri field")
            }
            var input: InputStream? = null
            try {
                input = FileInputStream(file).buffered()
                // A null stream writes nothing, yet the entry's URI is still returned.
                val out = context.contentResolver.openOutputStream(fileUri, "wt")
                // The "wt" mode truncates, so a reused entry holds only the new bytes.
                out?.use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var len: Int
                    while (true) {
                        // Each write copies only len bytes, because the last read may fill just
                        // part of the buffer; a read of -1 marks the end.
                        len = input.read(buffer)
                        if (len == -1) break
                        output.write(buffer, 0, len)
                    }
                    output.flush()
                }
            } finally {
                input?.close()
            }
            file.delete()
            // The returned path is relative, for example the Pictures subfolder plus the file
            // name, because no absolute path is available here.
            destPath = dir + File.separator + name
        }
        // Both branches leave fileUri set or have already thrown, so the non-null assertion holds.
        return Pair(destPath, fileUri!!)
    }

    /**
     * Copies into app-private external storage without touching the media store, so the image does
     * not appear in the gallery, and returns the absolute path with a URI that other apps can open
     * from N.
     */
    private fun saveToCacheFile(context: Context, file: File, url: String, useCache: Boolean, subDir: String): Pair<String, Uri> {
        val cacheDir = getCacheFilePath(context, useCache, subDir)
        val name = getFileNameFromUrl(url)
        val destFile = prepareFile(cacheDir, name)
        copyFile(file, destFile)
        file.delete()
        val fileUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(destFile)
        } else {
            FileProvider.getUriForFile(context, FILE_PROVIDER, destFile)
        }
        return Pair(destFile.absolutePath, fileUri)
    }

    /**
     * After disposal the chain delivers nothing more, so neither onFinish nor onError reaches the
     * callback.
     */
    fun dispose() {
        disposable?.dispose()
    }

    /**
     * onStart runs on the caller's thread before any download starts; the chain then ends with
     * exactly one of onFinish or onError, never both.
     */
    fun saveImage(context: Context, imgUrl: String, callback: SaveCallback?) {
        callback?.onStart()
        disposable = Observable.create(GlideFileEmitter(context, imgUrl))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map(Function { saveToGallery(context, it, imgUrl) })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SaveSuccessConsumer(callback, imgUrl), SaveErrorConsumer(callback), SaveFinishAction(callback))
    }

    @SuppressLint("CheckResult")
    fun saveImages(context: Context, imgUrls: List<String>, callback: SaveCallback?) {
        callback?.onStart()
        val sources = mutableListOf<ObservableSource<Pair<String, File>>>()
        for (url in imgUrls) {
            sources.add(Observable.create(GlideUrlEmitter(context, url)).subscribeOn(Schedulers.io()))
        }
        // Shared by every item of this call and incremented on the main thread, so three URLs
        // report counts 1, 2 and 3 in the order their saves finish.
        val counter = AtomicInteger()
        disposable = Observable.mergeArray(*sources.toTypedArray())
            .observeOn(Schedulers.io())
            .map(Function {
                val paths = saveToGallery(context, it.second, it.first)
                Triple(it.first, paths.first, paths.second)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CountedSaveConsumer(counter, callback),
                CountedSaveErrorConsumer(callback),
                CountedSaveFinishAction(callback))
    }

    @SuppressLint("CheckResult")
    fun saveImagesToSubDir(context: Context, imgUrls: List<String>, useCache: Boolean, subDir: String, callback: SaveCallback?) {
        callback?.onStart()
        val sources = mutableListOf<ObservableSource<Pair<String, File>>>()
        for (url in imgUrls) {
            sources.add(Observable.create(GlideShareUrlEmitter(context, url)).subscribeOn(Schedulers.io()))
        }
        val counter = AtomicInteger()
        disposable = Observable.mergeArray(*sources.toTypedArray())
            .observeOn(Schedulers.io())
            .map(Function {
                val cachedPaths = saveToCacheFile(context, it.second, it.first, useCache, subDir)
                Triple(it.first, cachedPaths.first, cachedPaths.second)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SharedCountedConsumer(counter, callback),
                SharedErrorConsumer(callback),
                SharedFinishAction(callback))
    }

    /**
     * Puts the files in the share subfolder of the external cache, where the system may clear
     * them.
     */
    fun saveImagesToShareCache(context: Context, imgUrls: List<String>, callback: SaveCallback?) {
        saveImagesToSubDir(context, imgUrls, true, SHARE_CACHE, callback)
    }

    /**
     * Bridges a Glide download-only request to the emitter; the listener returns false, so Glide
     * still passes the result on to its own target as usual.
     */
    private class GlideFileEmitter(private val context: Context, private val url: String) : ObservableOnSubscribe<File> {
        override fun subscribe(emitter: ObservableEmitter<File>) {
            Glide.with(context).downloadOnly().load(url).listener(GlideFileListener(emitter)).submit()
        }

        private class GlideFileListener(private val emitter: ObservableEmitter<File>) : RequestListener<File> {
            override fun onResourceReady(resource: File, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                emitter.onNext(resource)
                emitter.onComplete()
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                // Glide's exception is replaced by a generic one, so callers learn only that the
                // load failed.
                emitter.onError(Exception("Glide load failed"))
                return false
            }
        }
    }

    /**
     * Pairs each downloaded file with its URL, because merged streams lose track of which source
     * an item came from, and the URL is needed for the file name.
     */
    private class GlideUrlEmitter(private val context: Context, private val url: String) : ObservableOnSubscribe<Pair<String, File>> {
        override fun subscribe(emitter: ObservableEmitter<Pair<String, File>>) {
            Glide.with(context).downloadOnly().load(url).listener(object : RequestListener<File> {
                override fun onResourceReady(resource: File, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    emitter.onNext(Pair(url, resource))
                    emitter.onComplete()
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                    emitter.onError(Exception("Glide load failed"))
                    return false
                }
            }).submit()
        }
    }

    /**
     * Same bridge as GlideUrlEmitter, used by the private-folder saves.
     */
    private class GlideShareUrlEmitter(private val context: Context, private val url: String) : ObservableOnSubscribe<Pair<String, File>> {
        override fun subscribe(emitter: ObservableEmitter<Pair<String, File>>) {
            Glide.with(context).downloadOnly().load(url).listener(object : RequestListener<File> {
                override fun onResourceReady(resource: File, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    emitter.onNext(Pair(url, resource))
                    emitter.onComplete()
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                    emitter.onError(Exception("Glide load failed"))
                    return false
                }
            }).submit()
        }
    }

    /**
     * A single-image save always reports a count of 1.
     */
    private class SaveSuccessConsumer(private val callback: SaveCallback?, private val url: String) : Consumer<Pair<String, Uri>> {
        override fun accept(value: Pair<String, Uri>) {
            callback?.onItemSaved(url, value.first, value.second, 1)
        }
    }

    private class SaveErrorConsumer(private val callback: SaveCallback?) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            callback?.onError()
        }
    }

    private class SaveFinishAction(private val callback: SaveCallback?) : Action {
        override fun run() {
            callback?.onFinish()
        }
    }

    /**
     * Adds one before reporting, so the first saved image is numbered 1.
     */
    private class CountedSaveConsumer(private val counter: AtomicInteger, private val callback: SaveCallback?) : Consumer<Triple<String, String, Uri>> {
        override fun accept(value: Triple<String, String, Uri>) {
            counter.addAndGet(1)
            callback?.onItemSaved(value.first, value.second, value.third, counter.get())
        }
    }

    private class CountedSaveErrorConsumer(private val callback: SaveCallback?) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            callback?.onError()
        }
    }

    private class CountedSaveFinishAction(private val callback: SaveCallback?) : Action {
        override fun run() {
            callback?.onFinish()
        }
    }

    private class SharedCountedConsumer(private val counter: AtomicInteger, private val callback: SaveCallback?) : Consumer<Triple<String, String, Uri>> {
        override fun accept(value: Triple<String, String, Uri>) {
            counter.addAndGet(1)
            callback?.onItemSaved(value.first, value.second, value.third, counter.get())
        }
    }

    private class SharedErrorConsumer(private val callback: SaveCallback?) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            callback?.onError()
        }
    }

    private class SharedFinishAction(private val callback: SaveCallback?) : Action {
        override fun run() {
            callback?.onFinish()
        }
    }

    /**
     * Calls arrive in the order onStart, zero or more onItemSaved, then either onFinish or
     * onError; every call except onStart comes on the main thread.
     */
    interface SaveCallback {
        fun onItemSaved(imgUrl: String, file: String, fileUri: Uri, count: Int)

        // Optional for implementers
        fun onStart() {}

        // Optional for implementers
        fun onError() {}

        fun onFinish()
    }

    companion object {
        /**
         * 128 KiB buffer shared by both copy paths.
         */
        private const val BUFFER_SIZE = 128 * 1024
        /**
         * FileProvider authority; it must match the provider declared in the manifest, or
         * getUriForFile throws.
         */
        private const val FILE_PROVIDER = "com.wxbocai.live.file.provider"

        /**
         * Subfolder name used by saveImagesToShareCache.
         */
        private const val SHARE_CACHE = "shareCache"
    }

}
