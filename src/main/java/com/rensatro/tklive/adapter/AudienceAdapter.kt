/*
 * Binds each UserInfo into an audience row. The row shows the user's name and a circle-cropped
 * avatar that falls back to a default image. It hides the add icon for users already followed, and
 * shows the VIP level border and tag looked up in LiveDataHolder. When rank display is enabled,
 * the row also shows the rank and value.
 */
package com.rensatro.tklive.adapter

import android.widget.ImageView

import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.model.UserInfo
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wxbocai.live.R

class AudienceAdapter(private val hideRank: Boolean) :
    BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.adapter_audience),
    LoadMoreModule {

    init {
        // Avatar taps reach the adapter's child-click listener rather than the row click.
        addChildClickViewIds(R.id.ivAvatar)
    }

    override fun convert(holder: BaseViewHolder, item: UserInfo) {
        val context = holder.itemView
            .context
        holder.setText(R.id.tvName, item.name)
        Glide.with(context)
            .load(item.thumb_pic)
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar)
            .circleCrop()
            .into(holder.getView<ImageView>(R.id.ivAvatar))
        holder.setGone(R.id.ivAdd, item.is_focus())
        val level = LiveDataHolder.getVipLevel(item.levInt)
        if (level != null) {
            Glide.with(context)
                .load(level.picture_widget)
                .circleCrop()
                .into(holder.getView<ImageView>(R.id.ivAvatarBorder))
            Glide.with(context)
                .load(level.icon)
                .circleCrop()
                .into(holder.getView<ImageView>(R.id.ivLevTag))
            holder.setGone(R.id.ivLevTag, false)
        } else {
            // Rows are recycled, so both images are cleared; otherwise a level picture from an
            // earlier user would stay on this row.
            holder.setImageResource(R.id.ivAvatarBorder, 0)
            holder.setImageResource(R.id.ivLevTag, 0)
        }
        // With hideRank set, tvRank and tvValue keep whatever visibility the layout gives them.
        if (!hideRank) {
            holder.setGone(R.id.tvRank, false)
            // Rank 3 reads "3", while a rank of 0 shows a dash.
            holder.setText(R.id.tvRank, if (item.rank == 0) "－" else item.rank.toString())

            holder.setGone(R.id.tvValue, false)
            holder.setText(R.id.tvValue, item.total)
        }
    }
}
