package com.rensatro.tklive.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.CommonResult
import com.rensatro.tklive.model.PictureAd

/**
 * The picture ads' tab of the ad dialog: one switch per ad of the room's list shows or hides it on
 * screen and saves the list; when the dialog goes, the list is handed back so the ads on screen are
 * saved too.
 */
class PictureADFragment : Fragment() {

    interface PictureAdCallback {
        fun setAds(ads: List<PictureAd>?, remote: Boolean)
        fun showAd(cmd: PictureAd, passive: Int)
        fun removeAd(cmd: PictureAd)
    }

    private var ads: List<PictureAd> = emptyList()
    private var callback: PictureAdCallback? = null

    fun setData(ads: List<PictureAd>?, callback: PictureAdCallback) {
        this.ads = ads ?: emptyList()
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        for (ad in ads) {
            val box = CheckBox(requireContext())
            box.text = ad.goods_name ?: ad.link ?: ad.id.toString()
            box.isChecked = ad.is_show == 1
            box.setOnCheckedChangeListener { _, checked ->
                ad.is_show = if (checked) 1 else 0
                if (checked) callback?.showAd(ad, 0) else callback?.removeAd(ad)
                // the whole list is saved, so an unticked ad stays in it
                val params = LiveDataHolder.commonParams()
                params["list"] = Gson().toJson(ads)
                HttpManager.getInstance().create(Api::class.java).setAuxiliaryDefineList(params)
                    .compose(HttpManager.applySchedulers())
                    .subscribe(object : ToastResultCallback<CommonResult>() {})
            }
            list.addView(box)
        }
        val scroll = ScrollView(requireContext())
        scroll.addView(list)
        return scroll
    }

    override fun onDestroy() {
        callback?.setAds(ads, false)
        super.onDestroy()
    }
}
