package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Stream addresses of a room; origin is the RTMP push/pull address.
 */
data class StreamUrl(val origin: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(origin)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<StreamUrl> {
        override fun createFromParcel(source: Parcel) = StreamUrl(source.readString())
        override fun newArray(size: Int): Array<StreamUrl?> = arrayOfNulls(size)
    }
}
