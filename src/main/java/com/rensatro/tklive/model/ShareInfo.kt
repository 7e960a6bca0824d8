/*
 * Parcels only the four text fields, in the order title, desc, imgUrl, link, and reads them back
 * in that order. The bitmap and its two load flags are @Transient and never parcelled. A rebuilt
 * copy therefore starts with no bitmap and both flags false. Equality as a data class compares
 * only the four text fields.
 */
package com.rensatro.tklive.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * What a WeChat share shows. The thumbnail bitmap and its load flags are local state only.
 */
data class ShareInfo(var title: String?, var desc: String?, var imgUrl: String?, var link: String?) : Parcelable {

    @Transient
    var imgBitmap: Bitmap? = null

    @Transient
    var isLoadedImg = false

    @Transient
    var isLoadedImgFailed = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeString(imgUrl)
        dest.writeString(link)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ShareInfo> {
        override fun createFromParcel(source: Parcel) =
            ShareInfo(source.readString(), source.readString(), source.readString(), source.readString())

        override fun newArray(size: Int): Array<ShareInfo?> = arrayOfNulls(size)
    }
}
