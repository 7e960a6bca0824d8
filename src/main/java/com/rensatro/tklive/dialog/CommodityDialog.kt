/*
 * Bottom sheet that lists the room's products, built in code rather than from a layout.
 * onCreateView returns a scroll view at once and starts the product request. Rows are added to the
 * inner list when the response arrives, so the sheet first shows empty and then fills. Each row's
 * button posts its product on the event bus and leaves the sheet open.
 */
package com.rensatro.tklive.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dp
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.Commodity
import com.rensatro.tklive.model.ListModel
import com.wxbocai.live.R

/**
 * The room's products; "讲解" on one posts EXPLAIN_EVENT with the product, which the explain
 * panel takes up.
 */
class CommodityDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(dp(16), dp(8), dp(16), dp(8))
        // The request parameters come from LiveDataHolder.commonParams. On success, rows are added
        // to the list captured from this call, so the list stays empty until the response arrives.
        HttpManager.getInstance().create(Api::class.java)
            .getProductList(LiveDataHolder.commonParams())
            .compose(HttpManager.schedulersTransformer())
            .subscribe(object : ToastResultCallback<ListModel<Commodity>>() {
                override fun onSuccess(data: ListModel<Commodity>) {
                    for (commodity in data.list) {
                        list.addView(createRow(commodity))
                    }
                }
            })
        val scroll = ScrollView(requireContext())
        scroll.addView(list)
        // Keeps the sheet at least 300dp tall while the list is empty or short.
        scroll.minimumHeight = dp(300)
        return scroll
    }

    private fun createRow(commodity: Commodity): View {
        val row = LinearLayout(requireContext())
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(8), 0, dp(8))
        val name = TextView(requireContext())
        name.text = commodity.name
        // Zero width with weight 1 lets the name take whatever space the fixed 64dp button leaves.
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val explain = TextView(requireContext())
        explain.setText(R.string.pusher_explain)
        explain.gravity = Gravity.CENTER
        explain.setTextColor(Color.WHITE)
        explain.setBackgroundResource(R.drawable.pusher_bg_button)
        explain.setOnClickListener {
            // Posts the product and the value 1 on the EXPLAIN_EVENT channel; the sheet stays open
            // after the tap.
            EventBus.with(AppConstants.EXPLAIN_EVENT).setValues(commodity, 1).post()
        }
        row.addView(explain, LinearLayout.LayoutParams(dp(64), dp(30)))
        return row
    }
}
