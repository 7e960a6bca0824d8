/*
 * Popup panel of pusher actions in a four-column grid along the bottom of the activity window.
 * showItems builds the entry list from the flags and the current state, creates one cell per entry
 * and shows the popup. The panel acts on nothing itself and forwards each tap to the listener. The
 * context must be an Activity, since the popup is anchored to its decor view.
 */
package com.rensatro.tklive.dialog

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dp
import com.rensatro.tklive.model.MoreItem
import com.rensatro.tklive.util.PrefStore
import com.wxbocai.live.R

/**
 * The pusher's "more" panel: a grid of entries by type. Mirror (7) and landscape (16) are
 * switches and report a checked change; every other entry reports a click.
 */
class MoreDialog(private val context: Context) : PopupWindow(context) {

    interface OnItemEventListener {
        fun onItemClick(dialog: MoreDialog, item: MoreItem)
        fun onItemCheckedChanged(dialog: MoreDialog, item: MoreItem)
    }

    /**
     * May be null; switches then still toggle on screen but report nothing.
     */
    private var listener: OnItemEventListener? = null

    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable lets the back key close the popup, and outside touches close it too once a
        // background is set.
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.pusher_bg_panel))
    }

    fun setOnItemEventListener(listener: OnItemEventListener?) {
        this.listener = listener
    }

    /** Shows the panel; each flag shows its optional entry. */
    fun showItems(pk: Boolean, meeting: Boolean, statistics: Boolean, order: Boolean, redEnvelope: Boolean, union: Boolean) {
        val items = ArrayList<MoreItem>()
        if (pk) items.add(MoreItem(0, "主播PK", 0))
        if (meeting) items.add(MoreItem(14, "主播连线", 0))
        items.add(MoreItem(1, "评论", 0))
        items.add(MoreItem(2, "分享", 0))
        items.add(MoreItem(3, "通知粉丝", 0))
        items.add(MoreItem(4, "房间广告", 0))
        items.add(MoreItem(5, "禁言名单", 0))
        items.add(MoreItem(6, "直播设置", 0))
        // The label flips with LiveDataHolder.isScreenCapture: true shows 视频直播 and false shows
        // 录屏直播.
        items.add(MoreItem(9, if (LiveDataHolder.isScreenCapture) "视频直播" else "录屏直播", 0))
        items.add(MoreItem(17, "翻转镜头", 0))
        // The initial switch state comes from the live_mirror preference, default true; the panel
        // does not write it back.
        items.add(MoreItem(7, "镜像", 0, PrefStore.getPref("live_mirror", true)))
        items.add(MoreItem(16, "横屏直播", 0, LiveDataHolder.isLandscape))
        if (redEnvelope) items.add(MoreItem(10, "红包", 0))
        if (statistics) items.add(MoreItem(11, "数据统计", 0))
        if (order) items.add(MoreItem(12, "订单", 0))
        items.add(MoreItem(13, "直播回放", 0))
        if (union) items.add(MoreItem(15, "联盟", 0))

        val grid = GridLayout(context)
        grid.columnCount = 4
        grid.setPadding(dp(8), dp(12), dp(8), dp(12))
        // Screen width minus the 16dp grid padding, split four ways. For example, 1080px at
        // density 3 gives (1080 - 48) / 4 = 258px per column, which is 234px of cell plus 24px of
        // margins.
        val cell = (context.resources.displayMetrics.widthPixels - dp(16)) / 4
        for (item in items) {
            val tv = TextView(context)
            tv.text = item.name
            tv.gravity = Gravity.CENTER
            tv.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            tv.textSize = 12f
            // Only types 7 and 16 are switches. Grid position follows the order of the list, not
            // the type.
            val checkable = item.type == 7 || item.type == 16
            if (checkable) {
                tv.setBackgroundResource(R.drawable.pusher_sel_option)
                tv.isSelected = item.isChecked
            }
            tv.setOnClickListener {
                if (checkable) {
                    // The flag on the item flips before the listener runs, so the listener sees
                    // the new state.
                    item.isChecked = !item.isChecked
                    tv.isSelected = item.isChecked
                    listener?.onItemCheckedChanged(this, item)
                } else {
                    listener?.onItemClick(this, item)
                }
            }
            val lp = GridLayout.LayoutParams()
            lp.width = cell - dp(8)
            lp.height = dp(48)
            lp.setMargins(dp(4), dp(4), dp(4), dp(4))
            grid.addView(tv, lp)
        }
        contentView = grid
        // Anchored to the bottom of the decor view with no offset.
        showAtLocation((context as Activity).window.decorView, Gravity.BOTTOM, 0, 0)
    }
}
