/*
 * Shows a four column grid of image URLs that the user can preview and pick, then reports the
 * chosen set. setData wraps each URL in an MPair whose second value is its selected flag. The
 * adapter binds from these flags, and the save button reads them. The adapter also keeps a set of
 * selected positions, and selector taps update flags and set together, in single or multi choice
 * depending on maxSelect. Tapping an image opens a lazily built ImageWatcher over every URL, and
 * save sends the selected URLs to the listener along with whether they differ from the starting
 * selection.
 */
package com.rensatro.tklive.fragment

import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.imagewatcher.ImageWatcher
import com.rensatro.tklive.model.MPair
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wxbocai.live.R

class ShareMaterialImagesFragment : BaseFragment() {

    /**
     * Selector taps change the pairs' second values in place.
     */
    private lateinit var mImageList: List<MPair<String, Boolean>>
    /**
     * The URLs that were selected when setData was called, compared against the current selection
     * on save.
     */
    private lateinit var mOriSelList: List<String>
    /**
     * A value of 1 means single choice, where a new pick replaces the old one. Any other value
     * caps multi choice, and with 0 or less, taps can only deselect.
     */
    private var maxSelect = 1
    private lateinit var mAdapter: MaterialImageAdapter
    /**
     * Built on the first preview because requireContext needs the fragment to be attached, which a
     * field initializer can't rely on.
     */
    private val imageWatcherLazy = lazy {
        val watcher = ImageWatcher(requireContext())
        watcher.setEnabled(true)
        watcher
    }
    /**
     * Without a listener, a save tap builds the list and reports it nowhere.
     */
    private var listener: OnImageSelectedListener? = null

    /**
     * Must be called before the view is created, because onViewCreated reads mImageList and throws
     * if it is unset. An image starts selected when its URL is in selList. Once the fragment is
     * resumed, the new list goes straight to the adapter, which takes its selection from it.
     */
    fun setData(allList: List<String>, selList: List<String>, maxSelect: Int) {
        val imgList = mutableListOf<MPair<String, Boolean>>()
        allList.forEach {
            imgList.add(MPair(it, selList.contains(it)))
        }

        this.mImageList = imgList
        this.mOriSelList = selList
        this.maxSelect = maxSelect
        if (isResumed) {
            mAdapter.setList(imgList)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_share_material_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val saveImageView = view.findViewById<View>(R.id.btnSave)
        saveImageView.setOnClickListener(saveClickListener)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Four thumbnails per row.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
        mAdapter = MaterialImageAdapter().also {
            recyclerView.adapter = it
            // setList goes through the override, so selectedPositions is seeded from mImageList
            // before any row binds.
            it.setList(mImageList)
            it.setOnItemClickListener(itemClickListener)
            it.setOnItemChildClickListener(itemChildClickListener)
        }
    }

    fun setOnImageSelectedListener(listener: OnImageSelectedListener) {
        this.listener = listener
    }

    private class MaterialImageAdapter :
        BaseQuickAdapter<MPair<String, Boolean>, BaseViewHolder>(R.layout.adapter_material_image) {
        /**
         * Holds the positions of selected items. They are taken from the whole list whenever it is
         * set, added as rows bind in convert, and kept in step with the selector taps.
         */
        val selectedPositions = HashSet<Int>()

        /**
         * Positions from a previous list no longer apply, so the set is cleared first; a null list
         * leaves it empty.
         */
        override fun setList(list: Collection<MPair<String, Boolean>>?) {
            selectedPositions.clear()
            list?.forEachIndexed { i, it -> if (it.second) selectedPositions.add(i) }
            super.setList(list)
        }

        init {
            // Taps on the selector tag reach itemChildClickListener rather than itemClickListener.
            addChildClickViewIds(R.id.ivSelectorTag)
        }

        override fun convert(holder: BaseViewHolder, item: MPair<String, Boolean>) {
            Glide.with(holder.itemView)
                .load(item.first)
                .placeholder(R.drawable.default_image)
                .centerCrop()
                .into(holder.getView<ImageView>(R.id.ivPic))

            // The state comes from the data flag, so a recycled view shows the right state even
            // after a tap changed that row while it was off screen.
            holder.getView<View>(R.id.ivSelectorTag).isSelected = item.second

            if (item.second) {
                selectedPositions.add(holder.adapterPosition)
            }
        }

        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            super.onItemViewHolderCreated(viewHolder, viewType)
            viewHolder.getView<View>(R.id.ivSelectorTag).visibility = View.VISIBLE
        }
    }

    private val saveClickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            when (v.id) {
                R.id.btnSave -> {
                    // URLs are collected in adapter order, not in tap order.
                    val selected = mutableListOf<String>()
                    for (pair in mAdapter.data) {
                        if (pair.second) {
                            selected.add(pair.first)
                        }
                    }
                    // A size difference settles it. With equal sizes, the selection counts as
                    // unchanged when it holds every original URL: original [a, b] with selected
                    // [b, a] gives false, while [a, c] gives true.
                    if (selected.size != mOriSelList.size) {
                        listener?.onSelectionChanged(selected, true)
                    } else {
                        val changed = !selected.toSet().containsAll(mOriSelList.toSet())
                        listener?.onSelectionChanged(selected, changed)
                    }
                }
            }
        }

    }

    private val itemClickListener = object : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val imgs = mutableListOf<Uri>()
            mAdapter.data.forEach {
                imgs.add(Uri.parse(it.first))
            }
            val sArr : SparseArray<ImageView> = SparseArray<ImageView>()
            // Maps the adapter position of each row on screen to its ivPic view, so the watcher
            // opens from the tapped thumbnail. imgs holds every URL in adapter order.
            val count = adapter.recyclerView.childCount
            for (i in 0 until count) {
                val child = adapter.recyclerView.getChildAt(i)
                val v = child.findViewById<ImageView>(R.id.ivPic)
                // Keyed by adapter position rather than child index i, because after scrolling the
                // first visible child may be position 8, not 0; sArr.get(position) then finds the
                // tapped thumbnail.
                sArr.put(adapter.recyclerView.getChildAdapterPosition(child), v)
            }
            getLazyImageWatcher().show(sArr.get(position), sArr, imgs)
        }
    }

    private val itemChildClickListener = object : OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            when (view.id) {
                R.id.ivSelectorTag -> {
                    // The cast holds because this listener is only attached to mAdapter.
                    val materialAdapter = adapter as MaterialImageAdapter
                    val pair = materialAdapter.getItem(position)
                    val ivTag = view.findViewById<View>(R.id.ivSelectorTag)
                    if (maxSelect == 1) {
                        // In single choice a tap on the chosen image does nothing, so the
                        // selection can be moved but never cleared.
                        if (materialAdapter.selectedPositions.contains(position)) {
                            return
                        }
                        for (index in materialAdapter.selectedPositions) {
                            //先将上一个选中的隐藏，清空
                            adapter.getViewByPosition(index, R.id.ivSelectorTag)?.isSelected = false
                            materialAdapter.getItem(index).second = false
                        }
                        //清空原数
                        materialAdapter.selectedPositions.removeAll(materialAdapter.selectedPositions)

                        ivTag.isSelected = true
                        pair.second = true
                        materialAdapter.selectedPositions.add(position)
                    } else {
                        //多选
                        //判断最大选中数
                        if (materialAdapter.selectedPositions.contains(position)) {
                            materialAdapter.selectedPositions.remove(position)
                            pair.second = false
                            ivTag.isSelected = false
                            return
                        }
                        if (materialAdapter.selectedPositions.size < maxSelect) {
                            pair.second = true
                            materialAdapter.selectedPositions.add(position)
                            ivTag.isSelected = true
                            return
                        }

                    }
                }
            }
        }
    }


    /**
     * Receives the selected URLs on save; changed tells whether they differ from the selection
     * passed to setData.
     */
    interface OnImageSelectedListener {
        fun onSelectionChanged(selected: List<String>, changed: Boolean)
    }

    private fun getLazyImageWatcher() = imageWatcherLazy.value
}
