/*
 * Pages through the room's red envelopes with the base list paging and, once the view exists,
 * fetches a census that fills the title's right side.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensatro.tklive.model.RedEnvelope
import com.wxbocai.live.R

/** The red envelopes sent in this room, how many parts of each were taken, and the totals. */
class RedEnvelopeRecordDialog : ToolsListDialog<RedEnvelope>() {
    override fun loadPage() = page(api.getAllRedPapers(params))

    override fun bindRow(holder: BaseViewHolder, item: RedEnvelope) {
        holder.setGone(R.id.ivAvatar, true)
        holder.setText(R.id.tvRank, place(holder))
        holder.setText(R.id.tvName, item.title)
        // An envelope with amount 10, num 5 and get_num 2 reads "10元 2/5"; the avatar is hidden
        // because these rows have no picture.
        holder.setText(R.id.tvValue, "${item.amount}元 ${item.get_num}/${item.num}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewTitle.tvDialogTitle.text = "红包记录"
        request(api.getRedPaperCensus(params)) { census ->
            binding.viewTitle.tvTitleRight.text = census.list.joinToString("  ") { "${it.name}${it.value}元/${it.num}个" }
            binding.viewTitle.tvTitleRight.visibility = View.VISIBLE
        }
    }
}
