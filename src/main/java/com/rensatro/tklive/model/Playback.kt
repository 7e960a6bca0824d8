/*
 * Makes a recorded live parcelable by writing its thirteen fields in declaration order: six
 * strings, three ints, two strings, the Label list and the share info. createFromParcel reads them
 * back in exactly that order, so adding or moving a field means changing both sides together. id
 * is read with a non-null assertion. type_options goes through Label.CREATOR, and share goes
 * through ShareInfo's class loader.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A recorded live. show 1 is visible; pay_type as LiveRoom; duration in seconds.
 * type_options and share come only with the record's details.
 */
data class Playback(
    val id: String,
    var title: String?,
    val first_frame_graph: String?,
    val play_url: String?,
    val duration: String?,
    val num_visitors: String?,
    var explain_num: Int,
    var show: Int,
    var pay_type: Int,
    var price: String?,
    var benefit: String?,
    var type_options: List<Label>?,
    var share: ShareInfo?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(title)
        writeString(first_frame_graph)
        writeString(play_url)
        writeString(duration)
        writeString(num_visitors)
        writeInt(explain_num)
        writeInt(show)
        writeInt(pay_type)
        writeString(price)
        writeString(benefit)
        // A null list is written as a length of -1 and read back as null, so missing options stay
        // missing.
        writeTypedList(type_options)
        writeParcelable(share, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Playback> {
        override fun createFromParcel(source: Parcel) = with(source) {
            Playback(
                readString()!!, readString(), readString(), readString(), readString(), readString(),
                readInt(), readInt(), readInt(), readString(), readString(),
                createTypedArrayList(Label.CREATOR), readParcelable(ShareInfo::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<Playback?> = arrayOfNulls(size)
    }
}
