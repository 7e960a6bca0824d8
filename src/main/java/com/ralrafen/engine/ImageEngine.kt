package com.ralrafen.engine

import android.content.Context
import android.net.Uri
import android.widget.ImageView

/**
 * Loads the picker's thumbnails; the app supplies it.
 */
interface ImageEngine {
    fun loadThumbnail(context: Context, resize: Int, imageView: ImageView, uri: Uri)
}
