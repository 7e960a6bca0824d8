package com.rensatro.tklive.util

import java.io.File

/** The files a cover image passes through: the camera's photo, then the picked or cropped image. */
object FilePaths {

    @JvmStatic
    fun capturedImageFilePath() = AppStorage.getTempDir() + File.separator + "captured.jpg"

    @JvmStatic
    fun pickedImageFilePath() = AppStorage.getTempDir() + File.separator + "picked.jpg"
}
