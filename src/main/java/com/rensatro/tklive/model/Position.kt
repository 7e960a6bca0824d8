package com.rensatro.tklive.model

/**
 * A position, in percent of the screen size or in pixels as the holder says.
 */
class Position(@JvmField var left: Float = 0f, @JvmField var top: Float = 0f)
