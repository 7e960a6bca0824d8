/*
 * Adds a share action to the materials list. newInstance packs its arguments into a Bundle under
 * the keys type, wid, unid, userId, editable and isUserHome. A click on a row's share button opens
 * the share dialog for that material.
 */
package com.rensatro.tklive.fragment

import android.os.Bundle
import android.view.View
import com.rensatro.tklive.dialog.ShareMaterialDialog
import com.rensatro.tklive.model.CommodityMaterial
import com.rensatro.tklive.model.UserMaterial
import com.wxbocai.live.R

/**
 * Materials with a product: a row's share button opens the share poster dialog.
 */
class CommodityMaterialsTypeAFragment : AbsCommodityMaterialsFragment() {

    companion object Factory {
        /**
         * userId defaults to an empty string and both flags default to false. type is stored as a
         * Parcelable.
         */
        fun newInstance(
            type: UserMaterial.Label,
            wid: String,
            unid: String,
            userId: String? = "",
            editable: Boolean = false,
            isUserHome: Boolean = false
        ): CommodityMaterialsTypeAFragment {
            val fragment = CommodityMaterialsTypeAFragment()
            val args = Bundle()
            args.putParcelable("type", type)
            args.putString("wid", wid)
            args.putString("unid", unid)
            args.putString("userId", userId)
            args.putBoolean("editable", editable)
            args.putBoolean("isUserHome", isUserHome)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onChildClick(material: CommodityMaterial, view: View) {
        // Clicks on any other child view are ignored. The dialog is shown through
        // childFragmentManager, so it is owned by this fragment.
        if (view.id == R.id.btnShare) {
            val dialog = ShareMaterialDialog.companion.newInstance(wid, unid)
            dialog.setMaterial(material)
            dialog.show(childFragmentManager, "ShareMaterialDialog")
        }
    }
}
