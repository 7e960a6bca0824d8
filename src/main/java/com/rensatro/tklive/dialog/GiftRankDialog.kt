/*
 * Gift ranking built on ToolsListDialog, which pages the rows through loadPage and draws each one
 * with bindRow. A separate request fetches the total and the unit. Rows may bind before that
 * request returns, so the unit starts empty and the whole list is redrawn once it is known.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.model.GiftRank
import com.wxbocai.live.R

/** The room's gift ranking: the total received, then the viewers by what they gave. */
class GiftRankDialog : ToolsListDialog<GiftRank>() {
    /**
     * Suffix appended to every amount; it stays empty until initGiftRank answers.
     */
    private var unit = ""

    override fun loadPage() = page(api.getGiftsTop(params))

    override fun bindRow(holder: BaseViewHolder, item: GiftRank) {
        bindPersonRow(holder, item.name, item.thumb_pic, "${item.total}$unit")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewTitle.tvDialogTitle.text = "礼物榜"
        request(api.initGiftRank(LiveDataHolder.liveId, LiveDataHolder.wid)) {
            // A null unit becomes empty, leaving bare numbers. For example, a total of 30 with
            // unit "x" shows as 共30x.
            unit = it.unit ?: ""
            binding.viewTitle.tvTitleRight.text = "共${it.total}$unit"
            binding.viewTitle.tvTitleRight.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = GiftRankDialog()
    }
}
