package com.rensatro.tklive.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.rensatro.tklive.model.PictureAd

/**
 * The picture ads' tab of the ad dialog: one switch per ad shows or hides it on screen; when the
 * dialog goes, the list is handed back so changes are saved.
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
