/*
 * On a click that SafeClickListener passes on, posts an event tagged "LiveADPlugin" carrying the
 * single value 0.
 */
package com.rensatro.tklive.activity.pusher;

import android.view.View;

import com.rensatro.tklive.common.SafeClickListener;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventPoster;

public final class AdClickListener extends SafeClickListener {
    /**
     * Package-private, so only code in this package can create it.
     */
    AdClickListener() {
    }

    @Override
    protected void onSafeClick(View v) {
        EventPoster poster = EventBus.withTag("LiveADPlugin");
        poster.setValues(0);
        poster.post();
    }
}
