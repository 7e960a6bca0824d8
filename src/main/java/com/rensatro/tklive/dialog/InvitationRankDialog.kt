/*
 * Invitation ranking built on ToolsListDialog. loadPage fetches the sharers page by page, and
 * bindRow formats each count. A separate request puts the anchor's own count in the header, which
 * stays hidden until that request answers.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rensatro.tklive.model.Invitation
import com.wxbocai.live.R

/** The invitation ranking: how many people each sharer brought in, and the anchor's own count. */
class InvitationRankDialog : ToolsListDialog<Invitation>() {
    override fun loadPage() = page(api.getPromotionTop(params))

    override fun bindRow(holder: BaseViewHolder, item: Invitation) {
        // For example, num 5 shows as 邀请5人.
        bindPersonRow(holder, item.name, item.thumb_pic, "邀请${item.num}人")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewTitle.tvDialogTitle.text = "邀请榜"
        request(api.getMyPromotion(params)) {
            binding.viewTitle.tvTitleRight.text = "我邀请了${it.num}人"
            binding.viewTitle.tvTitleRight.visibility = View.VISIBLE
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = InvitationRankDialog()
    }
}
