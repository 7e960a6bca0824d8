/*
 * Shows Music rows with title, singer, cover and a favourite icon, and tracks which row is playing
 * in playingPosition. convert records the position of a row whose item is flagged playing or whose
 * URL matches MusicPlayPresenter's playing URL. updatePlaying clears the flag on that row, sets it
 * on the new one and refreshes both through setData. Load-more support comes from LoadMoreModule.
 */
package com.rensatro.tklive.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.rensatro.tklive.DimenUtils;
import com.rensatro.tklive.activity.pusher.MusicPlayPresenter;
import com.rensatro.tklive.model.Music;
import com.rensatro.tklive.util.AppUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.wxbocai.live.R;


public final class MusicAdapter extends BaseQuickAdapter<Music, BaseViewHolder>
        implements LoadMoreModule {
    /**
     * -1 means no row is known to be playing; convert and updatePlaying both write it.
     */
    private int playingPosition;

    @Override
    protected void onItemViewHolderCreated(BaseViewHolder viewHolder, int viewType) {
        super.onItemViewHolderCreated(viewHolder, viewType);
        View view = viewHolder.getView(R.id.viewPlayTagBg);
        // Set once per created holder rather than per bind, since this background does not depend
        // on the item.
        view.setBackground(AppUtils.createRoundRectDrawable(Color.parseColor("#50FFFFFF"), DimenUtils.dp(30)));
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Music music) {
        baseViewHolder.setText(R.id.tvName, music.getTitle());
        baseViewHolder.setText(R.id.tvSinger, music.getAuthor());
        Glide.with(baseViewHolder.itemView)
                .load(music.getThumbnail())
                .placeholder(R.drawable.default_image)
                .centerCrop()
                .into((ImageView) baseViewHolder.getView(R.id.ivCover));
        baseViewHolder.setImageResource(R.id.ivFavoriteTag,
                music.getCollected() ? R.mipmap.icon_like : R.mipmap.icon_unlike);
        // A playing row leaves ivPlayTag as it is here; only rows that are not playing get
        // icon_play_arc.
        if (music.isPlaying() ||
                TextUtils.equals(MusicPlayPresenter.getPlayingUrl(), music.getUrl())) {
            playingPosition = baseViewHolder.getAdapterPosition();
        } else {
            baseViewHolder.setImageResource(R.id.ivPlayTag, R.mipmap.icon_play_arc);
        }
    }

    public MusicAdapter() {
        super(R.layout.adapter_music);
        playingPosition = -1;
        addChildClickViewIds(R.id.ivFavoriteTag);
    }

    /**
     * An index at or past getDefItemCount() is ignored. Asking again for the row that is already playing does
     * nothing.
     */
    public final void updatePlaying(int position) {
        if (position >= getDefItemCount()) {
            return;
        }
        int pos = playingPosition;
        if (position == pos) {
            return;
        }
        // The old row is cleared first; moving from row 2 to row 5 marks 2 not playing, then 5
        // playing, and stores 5.
        if (pos != -1) {
            Music item = getItem(pos);
            item.setPlaying(false);
            setData(playingPosition, item);
        }
        Music item = getItem(position);
        item.setPlaying(true);
        setData(position, item);
        playingPosition = position;
    }

}
