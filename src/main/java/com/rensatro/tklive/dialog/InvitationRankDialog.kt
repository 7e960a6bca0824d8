package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.model.Invitation
import com.wxbocai.live.R

/** The invitation ranking: how many people each sharer brought in, and the anchor's own count. */
class InvitationRankDialog : ToolsListDialog<Invitation>() {
    private val api = HttpManager.getInstance().create(Api::class.java)

    override fun load(params: Map<String, String?>) = api.getPromotionTop(params)

    override fun bindRow(holder: BaseViewHolder, item: Invitation) {
        holder.setText(R.id.tvRank, place(holder))
        holder.setText(R.id.tvName, item.name)
        holder.setText(R.id.tvValue, "邀请${item.num}人")
        Glide.with(holder.itemView).load(item.thumb_pic).placeholder(R.mipmap.default_avatar).circleCrop()
            .into(holder.getView<ImageView>(R.id.ivAvatar))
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
