/*
 * Toggles a song's favorite state optimistically: it flips the row icon and music.collected right
 * away. It then posts a SetMusicFavorite event with the request params, the Music object, its
 * value before the click and tag 1. MusicAlbumFragment.onEvent later keeps or restores that value.
 * A click is ignored while an earlier favorite request is still processing.
 */
package com.rensatro.tklive.fragment

import android.view.View
import android.widget.ImageView
import com.rensatro.tklive.EventTag
import com.rensatro.tklive.model.Music
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.eventbus.EventBus
import com.wxbocai.live.R

/**
 * 主要功能：点击收藏
 */
internal object MusicFavoriteClickListener: OnItemChildClickListener {
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (EventBus.get(EventTag.SetMusicFavorite).isProcessing()) return
        val music = adapter.getItem(position) as Music
        view.findViewById<ImageView>(R.id.ivFavoriteTag).setImageResource(
            if (music.collected) R.mipmap.icon_unlike else R.mipmap.icon_like)
        val params = hashMapOf<String, String?>()
        params["title"] = music.title
        params["author"] = music.author
        params["thumbnail"] = music.thumbnail
        params["url"] = music.url
        params["source"] = music.code.toString()
        // The action is "2" when the song is already collected and "1" when it is not.
        params["action"] = if (music.collected) "2" else "1"
        val poster = EventBus.obtain(EventTag.SetMusicFavorite)
        poster.setValues(params, music, music.collected, 1)
        poster.post()
        // Flipped only after posting, so the event carries the value from before the click.
        music.collected = !music.collected
    }
}
