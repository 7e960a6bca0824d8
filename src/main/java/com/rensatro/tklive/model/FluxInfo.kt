/*
 * Parcels the merchant-flux flag as an int, 1 for true and 0 for false, followed by the nested
 * Flux. createFromParcel reads them back in that order, using Flux's class loader to rebuild the
 * nested parcelable. BaseResult's fields are not parcelled.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The room's remaining streaming flux, unless the merchant's flux is used.
 */
data class FluxInfo(val isUseMerchantFlux: Boolean, val flux: Flux?) : BaseResult(), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isUseMerchantFlux) 1 else 0)
        dest.writeParcelable(flux, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FluxInfo> {
        override fun createFromParcel(source: Parcel) =
            FluxInfo(source.readInt() == 1, source.readParcelable(Flux::class.java.classLoader))

        override fun newArray(size: Int): Array<FluxInfo?> = arrayOfNulls(size)
    }
}
