package com.ralrafen

import com.ralrafen.engine.ImageEngine

/**
 * The options of the running selection, shared by the creator and the picker screen.
 */
internal object SelectionSpec {
    var mimeTypes: Set<MimeType> = emptySet()
    var themeId = 0
    var maxSelectable = 1
    var imageEngine: ImageEngine? = null
    var capture = false
    var countable = false

    fun reset(types: Set<MimeType>) {
        mimeTypes = types
        themeId = 0
        maxSelectable = 1
        imageEngine = null
        capture = false
        countable = false
    }
}
