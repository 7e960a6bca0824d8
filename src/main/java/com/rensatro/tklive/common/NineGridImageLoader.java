/*
 * Each cell's URL goes to Glide with a new PlaceholderDrawable shown until the image is ready; no
 * size or crop is set here.
 */
package com.rensatro.tklive.common;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lzy.ninegrid.NineGridView;

/** Loads the pictures of the material grids with Glide. */
public class NineGridImageLoader implements NineGridView.ImageLoader {
    @Override
    public void onDisplayImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).placeholder(new PlaceholderDrawable()).into(imageView);
    }
}
