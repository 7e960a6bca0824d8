/*
 * Pairs a flux number with its unit; both may be null. writeToParcel and createFromParcel must
 * keep the same order: number first, then unit.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

data class Flux(val number: String?, val unit: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(number)
        dest.writeString(unit)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Flux> {
        override fun createFromParcel(source: Parcel) = Flux(source.readString(), source.readString())
        override fun newArray(size: Int): Array<Flux?> = arrayOfNulls(size)
    }
}
