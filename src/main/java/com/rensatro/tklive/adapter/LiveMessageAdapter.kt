/*
 * Backs the live room's message list in a RecyclerView. Messages are appended with addItem or
 * addAll and taken out with removeItem, and each call sends the matching insert or remove
 * notification. onBindViewHolder reads the filter flag and the message type for every row. It also
 * wires two taps: the whole row goes to the item click listener with the row's current position,
 * and the name goes to the child listener. Changing the filter rebinds every row.
 */
package com.rensatro.tklive.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.common.ItemClickListener
import com.rensatro.tklive.model.ChatMsg
import com.rensatro.tklive.databinding.PusherAdapterLiveMessageBinding

/**
 * The room's message list. Chat (type 1) shows "name: content", the tapable name is the item's
 * child; other types show their content only. With the filter on, text is large.
 */
class LiveMessageAdapter(private val context: Context) : RecyclerView.Adapter<LiveMessageAdapter.Holder>() {

    interface OnItemChildClickListener {
        fun onItemChildClick(chatMsg: ChatMsg)
    }

    class Holder(val binding: PusherAdapterLiveMessageBinding) : RecyclerView.ViewHolder(binding.root)

    private val items = ArrayList<ChatMsg>()
    private var filterEnabled = false
    private var itemClickListener: ItemClickListener<ChatMsg?>? = null
    private var childClickListener: OnItemChildClickListener? = null

    val isFilterEnabled: Boolean
        get() = filterEnabled

    fun setFilterEnabled(enabled: Boolean) {
        filterEnabled = enabled
        // Every row's text size depends on this flag, so all rows are rebound rather than a range.
        notifyDataSetChanged()
    }

    fun addAll(list: List<ChatMsg>) {
        // New items start at the old size; e.g. 5 items plus a list of 3 report positions 5 to 7
        // as inserted.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun addItem(msg: ChatMsg) {
        items.add(msg)
        notifyItemInserted(items.size - 1)
    }

    fun removeItem(msg: ChatMsg) {
        // indexOf compares with equals, so the first equal message is removed; a message not in
        // the list is ignored.
        val index = items.indexOf(msg)
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun getItems(): List<ChatMsg> = items

    fun setOnItemClickListener(listener: ItemClickListener<ChatMsg?>) {
        itemClickListener = listener
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener) {
        childClickListener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(PusherAdapterLiveMessageBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val msg = items[position]
        val b = holder.binding
        // Both sizes are set on every bind because a recycled row keeps whatever size it was last
        // given.
        val size = if (filterEnabled) 16f else 13f
        b.tvName.textSize = size
        b.tvContent.textSize = size
        // Visibility and colour are set in both branches because the holder may last have shown
        // the other kind of message.
        if (msg.msg.type == 1) {
            b.tvName.visibility = View.VISIBLE
            b.tvName.text = "${msg.name}："
            b.tvContent.setTextColor(0xFFFFFFFF.toInt())
        } else {
            b.tvName.visibility = View.GONE
            b.tvContent.setTextColor(0xFFFFD54F.toInt())
        }
        b.tvContent.text = msg.msg.content
        // adapterPosition is read when the tap happens, so it reflects moves made since binding.
        holder.itemView.setOnClickListener { itemClickListener?.onItemClick(it, msg, holder.adapterPosition) }
        b.tvName.setOnClickListener { childClickListener?.onItemChildClick(msg) }
    }
}
