/*
 * Builds its whole form in code: an EditText for the text, three rows of choices and two buttons.
 * Each edit is written into edited, a Streamer of its own filled from the argument's fields, and
 * is reported to the listener at once so the caller can preview the banner live. Colours are
 * stored in edited as their '#' strings, while the listener receives Streamer.getColor of that
 * string. Width, height, left and top are carried over from the argument but not edited here.
 */
package com.rensatro.tklive.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rensatro.tklive.dp
import com.rensatro.tklive.model.Streamer
import com.wxbocai.live.R

/**
 * Edits the scrolling banner (argument "argument_streamer"): text, background and text colour,
 * text size. Every change is shown at once through the listener; confirm hands over the edited
 * copy.
 */
class StreamerConfigDialog : BottomSheetDialogFragment() {

    interface StreamerConfigListener {
        fun onContentChanged(s: CharSequence)
        fun onBgColorChanged(color: Int)
        fun onTextColorChanged(color: Int)
        fun onSizeTypeChanged(sizeType: Int)
        fun onOpenAdPlugin()
        fun onStreamerConfirmed(streamer: Streamer)
    }

    private var listener: StreamerConfigListener? = null
    /**
     * Starts as a fresh Streamer and keeps its defaults if the argument is missing; this instance
     * is what onStreamerConfirmed receives.
     */
    private val edited = Streamer()

    fun setOnStreamerConfigListener(listener: StreamerConfigListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (arguments?.getSerializable("argument_streamer") as Streamer?)?.let {
            edited.style = it.style
            edited.sizeType = it.sizeType
            edited.content = it.content
            edited.textColor = it.textColor
            edited.bgColor = it.bgColor
            edited.width = it.width
            edited.height = it.height
            edited.left = it.left
            edited.top = it.top
        }
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(16), dp(16), dp(16), dp(16))
        val etContent = EditText(ctx)
        etContent.setHint(R.string.pusher_streamer_hint)
        // Set before the watcher is added, so the starting text is not reported as a change.
        etContent.setText(edited.content)
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                edited.content = s.toString()
                listener?.onContentChanged(s)
            }
            override fun afterTextChanged(s: Editable) {}
        })
        root.addView(etContent)
        root.addView(row(R.string.pusher_bg_color, listOf("#80000000", "#CCFC2824", "#CC22B35E", "#CC1E88E5")) { c, _ ->
            edited.bgColor = c
            listener?.onBgColorChanged(Streamer.getColor(c))
        })
        root.addView(row(R.string.pusher_text_color, listOf("#FFFFFF", "#FFEB3B", "#222222")) { c, _ ->
            edited.textColor = c
            listener?.onTextColorChanged(Streamer.getColor(c))
        })
        // Text sizes are passed by index: 小 is 0, 中 is 1 and 大 is 2, and that index goes both into
        // sizeType and to the listener.
        root.addView(row(R.string.pusher_text_size, listOf("小", "中", "大")) { _, i ->
            edited.sizeType = i
            listener?.onSizeTypeChanged(i)
        })
        val buttons = LinearLayout(ctx)
        buttons.addView(button(R.string.pusher_streamer_more) { listener?.onOpenAdPlugin() })
        buttons.addView(button(R.string.confirm) {
            // Passes the edited instance itself, then closes; with no listener set, the edits are
            // simply dropped.
            listener?.onStreamerConfirmed(edited)
            dismiss()
        })
        root.addView(buttons)
        return root
    }

    /** A labelled row of choices; colour choices (starting with #) are shown as swatches. */
    private fun row(label: Int, choices: List<String>, onPick: (String, Int) -> Unit): View {
        val row = LinearLayout(requireContext())
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(8), 0, 0)
        val title = TextView(requireContext())
        title.setText(label)
        title.minEms = 3
        row.addView(title)
        choices.forEachIndexed { i, c ->
            val tv = TextView(requireContext())
            tv.gravity = Gravity.CENTER
            // Each choice gets a fixed 36×28 dp cell with an 8 dp gap after it; onPick receives
            // the raw string and its position, e.g. the second text-colour choice gives
            // ("#FFEB3B", 1).
            if (c.startsWith("#")) tv.setBackgroundColor(Color.parseColor(c)) else tv.text = c
            tv.setOnClickListener { onPick(c, i) }
            val lp = LinearLayout.LayoutParams(dp(36), dp(28))
            lp.marginEnd = dp(8)
            row.addView(tv, lp)
        }
        return row
    }

    private fun button(text: Int, onClick: () -> Unit): View {
        val tv = TextView(requireContext())
        tv.setText(text)
        tv.gravity = Gravity.CENTER
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundResource(R.drawable.pusher_bg_button)
        tv.setOnClickListener { onClick() }
        // Zero width with weight 1 shares the row evenly, so the two buttons each take half of it.
        val lp = LinearLayout.LayoutParams(0, dp(40), 1f)
        lp.setMargins(dp(6), dp(16), dp(6), 0)
        tv.layoutParams = lp
        return tv
    }
}
