/*
 * A video entry with a required url and an optional title and thumbnail.
 */
package com.rensatro.tklive.model

data class VideoMaterial(val title: String?, val url: String, val thumb: String?)
