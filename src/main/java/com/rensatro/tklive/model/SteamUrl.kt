package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Stream addresses of a room; origin is the RTMP push/pull address.
 */
data class SteamUrl(val origin: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(origin)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SteamUrl> {
        override fun createFromParcel(source: Parcel) = SteamUrl(source.readString())
        override fun newArray(size: Int): Array<SteamUrl?> = arrayOfNulls(size)
    }
}
