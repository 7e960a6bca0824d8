/*
 * Drop-down popup that lists merchants, marks the one whose wid matches the current selection in
 * green with a check icon, and reports taps to a listener. setMerchants must run before the popup
 * is created, because onCreate reads both lateinit fields and would throw otherwise. Binding
 * records the selected row's position so that a tap on another merchant can refresh both the old
 * and the new row.
 */
package com.rensatro.tklive.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.RecycleViewItemDivider
import com.rensatro.tklive.model.Merchant
import com.rensatro.tklive.util.AppUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.impl.PartShadowPopupView
import com.wxbocai.live.R

class MerchantListPopup(context: Context) : PartShadowPopupView(context) {
    /**
     * Stays -1 until the selected merchant's row is bound, which never happens if that merchant is
     * absent from the list.
     */
    private var selectedPosition: Int = -1
    private lateinit var selectedMerchant: Merchant
    private var onMerchantSelectedListener: OnMerchantSelectedListener? = null
    private lateinit var merchantList: List<Merchant>

    fun setMerchants(selMerchant: Merchant, merchantList: List<Merchant>) {
        this.selectedMerchant = selMerchant
        this.merchantList = merchantList
    }


    override fun getMaxHeight(): Int {
        // Caps the popup at 360 dp; longer lists scroll inside the RecyclerView.
        return (DimenUtils.dp(360))

    }

    fun setOnMerchantSelectedListener(listener: OnMerchantSelectedListener) {
        onMerchantSelectedListener = listener
    }


    override fun onCreate() {
        super.onCreate()
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val itemDecoration = RecycleViewItemDivider(
            getContext(),
            DividerItemDecoration.VERTICAL,
            1,
            AppUtils.getColor(R.color.split_line)
        )
        itemDecoration.setOffsets(DimenUtils.dp(15), DimenUtils.dp(15))
        recyclerView.addItemDecoration(itemDecoration)

        val adapter: BaseQuickAdapter<Merchant, BaseViewHolder> =
            object : BaseQuickAdapter<Merchant, BaseViewHolder>(R.layout.adapter_text_select) {
                override fun convert(holder: BaseViewHolder, item: Merchant) {
                    holder.setText(R.id.tvText, item.name)
                    val checked = selectedMerchant.wid == item.wid
                    if (checked) {
                        selectedPosition = holder.adapterPosition
                    }
                    holder.setTextColorRes(
                        R.id.tvText,
                        if (checked) R.color.green else R.color.text_black
                    )
                    holder.setGone(R.id.ivChecker, !checked)

                }
            }
        val animator = recyclerView.itemAnimator
        if (animator != null) {
            // A zero change duration makes the highlight switch instantly when rows are rebound
            // after a tap.
            animator.changeDuration = 0
        }
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val model = adapter.getItem(position) as Merchant
                val checked = selectedMerchant.wid == model.wid
                // selectedMerchant is replaced before notifying, so both rebinds see the new
                // choice: the old row returns to text_black and the new row stores its position in
                // selectedPosition.
                if (checked.not()) {
                    selectedMerchant = model
                    adapter.notifyItemChanged(selectedPosition)
                    adapter.notifyItemChanged(position)
                }
                // Fires on every tap; tapping the merchant that is already selected reports it
                // with changed false.
                onMerchantSelectedListener?.onMerchantSelected(model, checked.not())

            }

        })
        adapter.setList(merchantList)
        recyclerView.adapter = adapter
    }

    interface OnMerchantSelectedListener {
        fun onMerchantSelected(merchant: Merchant, changed: Boolean)
    }


    /**
     * This layout must contain the R.id.recyclerView that onCreate looks up.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.layout_popup_merchant_list
    }

}
