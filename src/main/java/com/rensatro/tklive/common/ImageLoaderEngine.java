/*
 * Each thumbnail is decoded as a bitmap at resize by resize pixels and center-cropped, with a
 * PlaceholderDrawable shown until it is ready.
 */
package com.rensatro.tklive.common;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrafen.engine.ImageEngine;

/** Loads the image picker's thumbnails with Glide. */
public class ImageLoaderEngine implements ImageEngine {
    @Override
    public void loadThumbnail(Context context, int resize, ImageView imageView, Uri uri) {
        Glide.with(context).asBitmap().load(uri).placeholder(new PlaceholderDrawable())
                .override(resize, resize).centerCrop().into(imageView);
    }
}
