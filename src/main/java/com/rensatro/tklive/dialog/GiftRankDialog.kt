package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.model.GiftRank
import com.wxbocai.live.R

/** The room's gift ranking: the total received, then the viewers by what they gave. */
class GiftRankDialog : ToolsListDialog<GiftRank>() {
    private var unit = ""

    private val api = HttpManager.getInstance().create(Api::class.java)

    override fun load(params: Map<String, String?>) = api.getGiftsTop(params)

    override fun bindRow(holder: BaseViewHolder, item: GiftRank) {
        holder.setText(R.id.tvRank, place(holder))
        holder.setText(R.id.tvName, item.name)
        holder.setText(R.id.tvValue, "${item.total}$unit")
        Glide.with(holder.itemView).load(item.thumb_pic).placeholder(R.mipmap.default_avatar).circleCrop()
            .into(holder.getView<ImageView>(R.id.ivAvatar))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.viewTitle.tvDialogTitle.text = "礼物榜"
        request(api.initGiftRank(LiveDataHolder.liveId, LiveDataHolder.wid)) {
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
