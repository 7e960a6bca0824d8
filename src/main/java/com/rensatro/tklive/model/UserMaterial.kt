/*
 * A material reply whose tab list uses a Label subclass that adds a count and a unit, and carries
 * both through a Parcel.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

data class UserMaterial(
    val logo: String?,
    val name: String?,
    val own: Boolean,
    val tab: List<Label>
) : BaseResult() {

    /**
     * A material tab: num materials of this type, counted in unit.
     */
    class Label(label: String, value: Int, var num: Int, val unit: String?) : com.rensatro.tklive.model.Label(label, value) {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(num)
            dest.writeString(unit)
        }

        /**
         * createFromParcel reads a string and an int for the base label and value, then num and
         * unit, so it relies on the base writeToParcel writing exactly those two fields first.
         */
        companion object CREATOR : Parcelable.Creator<Label> {
            override fun createFromParcel(source: Parcel) =
                Label(source.readString()!!, source.readInt(), source.readInt(), source.readString())

            override fun newArray(size: Int): Array<Label?> = arrayOfNulls(size)
        }
    }
}
