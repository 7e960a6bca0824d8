package com.rensatro.tklive.common;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/** The light grey shown where an image is not loaded. */
public class PlaceholderDrawable extends ColorDrawable {
    public PlaceholderDrawable() {
        super(Color.parseColor("#EEEEEE"));
    }
}
