package com.ralrafen

import android.app.Activity
import android.content.Intent
import androidx.annotation.StyleRes
import com.ralrafen.engine.ImageEngine
import com.ralrafen.ui.PickerActivity

/**
 * Sets up a selection; forResult starts the picker, whose result ImagePicker.obtainResult reads.
 */
class SelectionCreator internal constructor(private val activity: Activity, mimeTypes: Set<MimeType>) {

    init {
        SelectionSpec.reset(mimeTypes)
    }

    fun theme(@StyleRes themeId: Int) = apply { SelectionSpec.themeId = themeId }

    fun maxSelectable(max: Int) = apply { SelectionSpec.maxSelectable = max }

    fun imageEngine(engine: ImageEngine) = apply { SelectionSpec.imageEngine = engine }

    /** Offers taking a photo as the first cell. */
    fun capture(enable: Boolean) = apply { SelectionSpec.capture = enable }

    /** Numbers the picked items in picking order instead of ticking them. */
    fun countable(enable: Boolean) = apply { SelectionSpec.countable = enable }

    fun forResult(requestCode: Int) {
        activity.startActivityForResult(Intent(activity, PickerActivity::class.java), requestCode)
    }
}
