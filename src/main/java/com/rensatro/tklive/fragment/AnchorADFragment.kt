/*
 * Requests live-lmList with offset 0 when the view is built and lays out one CheckBox per anchor
 * in a scroll view. setData supplies the anchors already known and the listener, so it must come
 * before the view is created. Each server anchor whose id is already known is replaced by that
 * known object, which keeps its is_show. Checking a box unchecks every other shown anchor, then
 * the listener hears both the changed anchor and the whole list.
 */
package com.rensatro.tklive.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.Anchor
import com.rensatro.tklive.model.ListModel

/**
 * The anchor card's tab of the ad dialog: one switch per anchor of live-lmList, at most one shown
 * (the card is single); each change updates the card and saves the list.
 */
class AnchorADFragment : Fragment() {

    interface OnAnchorListener {
        fun onAnchorsLoaded(list: List<Anchor>, sendNow: Boolean)
        fun onAnchorShowChanged(anchor: Anchor, index: Int)
        fun onAnchorRemoved(anchor: Anchor)
    }

    private var anchors: List<Anchor> = emptyList()
    private var listener: OnAnchorListener? = null

    fun setData(anchors: List<Anchor>?, listener: OnAnchorListener) {
        this.anchors = anchors ?: emptyList()
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        val params = LiveDataHolder.commonParams()
        params["offset"] = "0"
        HttpManager.getInstance().create(Api::class.java).getAnchorList(params)
            .compose(HttpManager.applySchedulers())
            .subscribe(object : ToastResultCallback<ListModel<Anchor>>() {
                override fun onSuccess(data: ListModel<Anchor>) {
                    // the anchors to choose from; those already in the list keep their state
                    anchors = data.list.map { a -> anchors.find { it.id == a.id } ?: a }
                    addBoxes(list)
                }
            })
        val scroll = ScrollView(requireContext())
        scroll.addView(list)
        return scroll
    }

    private fun addBoxes(list: LinearLayout) {
        anchors.forEachIndexed { index, anchor ->
            val box = CheckBox(requireContext())
            box.text = anchor.name
            box.isChecked = anchor.is_show
            box.setOnCheckedChangeListener { _, checked ->
                if (checked == anchor.is_show) return@setOnCheckedChangeListener
                anchor.is_show = checked
                if (checked) {
                    anchors.forEachIndexed { i, other ->
                        if (i != index && other.is_show) {
                            other.is_show = false
                            (list.getChildAt(i) as CheckBox).isChecked = false
                        }
                    }
                }
                listener?.onAnchorShowChanged(anchor, index)
                listener?.onAnchorsLoaded(anchors, true)
            }
            list.addView(box)
        }
    }
}
