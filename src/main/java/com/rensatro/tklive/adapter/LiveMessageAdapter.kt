package com.rensatro.tklive.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.common.ItemClickListener
import com.rensatro.tklive.model.ChatMsg
import com.wxbocai.live.R

/**
 * The room's message list. Chat (type 1) shows "name: content", the tapable name is the item's
 * child; other types show their content only. With the filter on, text is large.
 */
class LiveMessageAdapter(private val context: Context) : RecyclerView.Adapter<LiveMessageAdapter.Holder>() {

    interface OnItemChildClickListener {
        fun onItemChildClick(chatMsg: ChatMsg)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvContent: TextView = view.findViewById(R.id.tvContent)
    }

    private val items = ArrayList<ChatMsg>()
    private var filterEnabled = false
    private var itemClickListener: ItemClickListener<ChatMsg?>? = null
    private var childClickListener: OnItemChildClickListener? = null

    val isFilterEnabled: Boolean
        get() = filterEnabled

    fun setFilterEnabled(enabled: Boolean) {
        filterEnabled = enabled
        notifyDataSetChanged()
    }

    fun addAll(list: List<ChatMsg>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun addItem(msg: ChatMsg) {
        items.add(msg)
        notifyItemInserted(items.size - 1)
    }

    fun removeItem(msg: ChatMsg) {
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
        Holder(LayoutInflater.from(context).inflate(R.layout.pusher_adapter_live_message, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val msg = items[position]
        val size = if (filterEnabled) 16f else 13f
        holder.tvName.textSize = size
        holder.tvContent.textSize = size
        if (msg.msg.type == 1) {
            holder.tvName.visibility = View.VISIBLE
            holder.tvName.text = "${msg.name}："
            holder.tvContent.setTextColor(0xFFFFFFFF.toInt())
        } else {
            holder.tvName.visibility = View.GONE
            holder.tvContent.setTextColor(0xFFFFD54F.toInt())
        }
        holder.tvContent.text = msg.msg.content
        holder.itemView.setOnClickListener { itemClickListener?.onItemClick(it, msg, holder.adapterPosition) }
        holder.tvName.setOnClickListener { childClickListener?.onItemChildClick(msg) }
    }
}
