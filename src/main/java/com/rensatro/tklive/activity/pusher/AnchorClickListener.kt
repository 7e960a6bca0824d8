/*
 * Handles taps on the anchor card by posting the value 3 to the EventBus channel "LiveADPlugin"
 * from onSafeClick.
 */
package com.rensatro.tklive.activity.pusher

import android.view.View
import com.rensatro.tklive.common.SafeClickListener
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventPoster

class AnchorClickListener : SafeClickListener() {
    override fun onSafeClick(v: View) {
        val poster: EventPoster = EventBus.with("LiveADPlugin")
        poster.setValues(3)
        poster.post()
    }
}
