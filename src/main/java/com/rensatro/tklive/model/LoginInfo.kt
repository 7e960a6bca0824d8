/*
 * Holds the user, merchant and session values of a login response on top of BaseResult, with a
 * nested Extra of three tab flags. Extra is Parcelable: writeToParcel stores each flag as one
 * byte, and the Parcel constructor reads them back in the same order.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

data class LoginInfo(
    var user_id: String,
    var avatar: String,
    var name: String,
    var phone: String,
    var wid: String,
    var merchant_name: String,
    var platform_id: String,
    var num: Int,
    var title: String?,
    var api: String,
    var total: Int,
    var access_token: String,
    var is_auth: Boolean,
    var tcp_url: String,
    var tab: Extra
) : BaseResult() {

    data class Extra(
        val show_community: Boolean,
        val show_live: Boolean,
        val show_video: Boolean
    ) : Parcelable {

        /**
         * Reads the bytes in the order writeToParcel writes them, and any nonzero byte counts as
         * true; changing the order on either side swaps the flags.
         */
        constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeByte(if (show_community) 1 else 0)
            parcel.writeByte(if (show_live) 1 else 0)
            parcel.writeByte(if (show_video) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Extra> {
            override fun createFromParcel(parcel: Parcel): Extra {
                return Extra(parcel)
            }

            override fun newArray(size: Int): Array<Extra?> {
                return arrayOfNulls(size)
            }
        }

    }

}
