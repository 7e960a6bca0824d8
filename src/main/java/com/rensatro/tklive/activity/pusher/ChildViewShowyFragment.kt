/*
 * Builds one banner TextView in code inside a FrameLayout and shows each message there. A new
 * message replaces the text and restarts the hide timer.
 */
package com.rensatro.tklive.activity.pusher

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rensatro.tklive.dp
import com.rensatro.tklive.model.ChatMsg
import com.wxbocai.live.R

/**
 * 直播子视图 - 秀场：把列表之外的房间消息（进场、礼物等）以横幅显示 3 秒。
 */
class ChildViewShowyFragment : Fragment() {

    private lateinit var banner: TextView
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending hide when another
     * message arrives.
     */
    private val hideBanner = Runnable { banner.visibility = View.GONE }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        banner = TextView(requireContext()).apply {
            setTextColor(Color.WHITE)
            textSize = 13f
            setBackgroundResource(R.drawable.pusher_bg_chip)
            setPadding(dp(10), dp(4), dp(10), dp(4))
            visibility = View.GONE
        }
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
        lp.leftMargin = dp(10)
        root.addView(banner, lp)
        return root
    }

    fun showMessage(msg: ChatMsg) {
        val content = msg.msg.content
        // Skipped when the content is blank, or when no view exists yet or any more, since banner
        // is only assigned in onCreateView.
        if (content.isNullOrBlank() || view == null) return
        banner.text = if (msg.name.isNullOrBlank()) content else "${msg.name} $content"
        banner.visibility = View.VISIBLE
        // Cancelling first makes the 3000 ms count from the latest message: one shown at 0 s and
        // another at 2 s keep the banner until 5 s.
        banner.removeCallbacks(hideBanner)
        banner.postDelayed(hideBanner, 3000)
    }
}
