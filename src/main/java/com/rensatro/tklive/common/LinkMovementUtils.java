package com.rensatro.tklive.common;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

public final class LinkMovementUtils {
    private LinkMovementUtils() {
    }

    /** The movement method that makes ClickableSpans in a TextView respond to taps. */
    public static MovementMethod getInstance() {
        return LinkMovementMethod.getInstance();
    }
}
