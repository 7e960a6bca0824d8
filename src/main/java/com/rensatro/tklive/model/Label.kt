/*
 * Writes the label and then the value, and reads them back in that order. The label is read with a
 * non-null assertion to match its non-null property. The class is open, so it can be subclassed.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An option shown by its label and sent by its value.
 */
open class Label(val label: String, val value: Int) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeInt(value)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(source: Parcel) = Label(source.readString()!!, source.readInt())
        override fun newArray(size: Int): Array<Label?> = arrayOfNulls(size)
    }
}
