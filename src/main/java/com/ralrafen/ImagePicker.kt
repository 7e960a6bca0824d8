/*
 * obtainResult reads the picked Uris from the result Intent's parcelable list, or returns null
 * when the extra is absent.
 */
package com.ralrafen

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Entry of the picker: ImagePicker.from(activity).choose(types)...forResult(code), then
 * ImagePicker.obtainResult(data) in onActivityResult.
 */
class ImagePicker private constructor(private val activity: Activity) {

    /**
     * Each call builds a new SelectionCreator, which resets the shared SelectionSpec to these
     * types.
     */
    fun choose(mimeTypes: Set<MimeType>) = SelectionCreator(activity, mimeTypes)

    companion object {
        const val EXTRA_RESULT_SELECTION = "extra_result_selection"

        @JvmStatic
        fun from(activity: Activity) = ImagePicker(activity)

        @JvmStatic
        fun obtainResult(data: Intent): List<Uri>? = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION)
    }
}
