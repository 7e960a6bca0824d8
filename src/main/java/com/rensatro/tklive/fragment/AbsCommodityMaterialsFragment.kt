/*
 * Shows a paged list of commodity materials for one label, scope (wid, unid) and user, all read
 * from the fragment arguments, and keeps it in step with edits made elsewhere. The first resume
 * after each view is created triggers the refresh layout, whose listener resets offset and calls
 * requestList; load-more calls requestList with the offset the server last returned. Event bus
 * messages insert, replace or remove single items, or switch the scope and reload. Item child
 * clicks go first to the subclass hook onChildClick, then to the shared avatar, name and manage
 * actions, where managing leads to edit or to a confirmed delete.
 */
package com.rensatro.tklive.fragment

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.CommodityMaterialPublishActivity
import com.rensatro.tklive.activity.UserMaterialHomeActivity
import com.rensatro.tklive.adapter.CommodityMaterialAdapter
import com.rensatro.tklive.databinding.FragmentCommodityMaterialsBinding
import com.rensatro.tklive.dialog.BottomActionSheet
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.imagewatcher.ImageWatcher
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.CommodityMaterial
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserMaterial
import com.rensatro.tklive.util.AppUtils
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.lzy.ninegrid.NineGridView
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

@Suppress("LeakingThis")
abstract class AbsCommodityMaterialsFragment : BaseFragment(), EventSubscriber {

    protected lateinit var binding: FragmentCommodityMaterialsBinding
    protected lateinit var adapter: CommodityMaterialAdapter
    protected var label: UserMaterial.Label? = null
        private set
    /**
     * Read from the arguments; it is passed to the adapter and decides whether the user home empty
     * state offers a publish button.
     */
    private var editable = false        // 可否编辑
    protected var isUserHome = false    // 用户主页
        private set
    /**
     * Zero asks for the first page; after each successful load it takes the offset the server
     * returned, which the next load-more sends back.
     */
    protected var offset = 0
    /**
     * Count reported by the server, lowered by one locally on each delete so requestDelete can
     * tell whether more items remain on the server.
     */
    private var total = 0
    private var firstResume = true

    /**
     * Both default to "0" when the arguments lack them, and a scope change event replaces both.
     */
    protected var wid = "0"
        private set
    protected var unid = "0"
        private set
    private var userId = ""             // userID

    /**
     * Lazy, so it is only built on the first image tap, when requireContext can succeed.
     */
    private val imageWatcher: ImageWatcher by lazy {
        ImageWatcher(requireContext()).apply { setOption(true) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = arguments?.getParcelable("type")
        wid = arguments?.getString("wid")?:"0"
        unid = arguments?.getString("unid")?:"0"
        userId = arguments?.getString("userId")?:""
        editable = arguments?.getBoolean("editable") ?: false
        isUserHome = arguments?.getBoolean("isUserHome")?: false
        // 素材新增或修改时，更新列表
        EventBus.observe(AppConstants.EVENT_COMMODITY_CHANGED).apply {
            bind(this@AbsCommodityMaterialsFragment)
            subscribe(this@AbsCommodityMaterialsFragment)
        }
        // 素材删除
        EventBus.observe(AppConstants.EVENT_COMMODITY_REMOVED).apply {
            bind(this@AbsCommodityMaterialsFragment)
            subscribe(this@AbsCommodityMaterialsFragment)
        }
        // A scope change carries the new wid at value index 0 and the new unid at index 1.
        EventBus.observe(AppConstants.EVENT_MATERIAL_SCOPE_CHANGED).apply {
            bind(this@AbsCommodityMaterialsFragment)
            subscribe(this@AbsCommodityMaterialsFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCommodityMaterialsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The first load of each view waits for the first resume after it is created. Later
        // resumes do not reload, so afterwards the list changes only through refreshes and bus
        // events.
        if (firstResume) {
            autoRefresh()
            firstResume = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view has an empty adapter, so it loads again at its first resume.
        firstResume = true
        // Defaults for the public list; the user home branch below overrides the texts and adds
        // 200dp of bottom padding.
        binding.ivEmpty.setImageResource(R.mipmap.img_empty_material)
        binding.tvEmptyContent.text = "别急，优质内容正在创作中"
        if (isUserHome) {
            binding.viewEmpty.setPadding(0, 0, 0, DimenUtils.dp2px(200))
            if (editable) {
                binding.tvEmptyContent.text = "您还没有发布任何素材"
                binding.tvEmptyContentSub.visibility = View.GONE
                binding.btnEmpty.visibility = View.VISIBLE
                // Tapping the button only posts a publish trigger event and leaves handling to its
                // subscribers.
                binding.btnEmpty.setOnClickListener(EmptyClickListener)
            } else {
                binding.tvEmptyContent.text = "TA还没有发布任何素材"
                binding.tvEmptyContentSub.text = "去首页看看别的吧~"
            }

        }
        binding.refreshLayout.setOnRefreshLoadMoreListener(refreshListener)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every item, the first one included, gets a 10dp gap above it.
                outRect.top = DimenUtils.dp2px(10)
            }
        })
        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        adapter = CommodityMaterialAdapter(editable, isUserHome)
        binding.recyclerView.adapter = adapter
        adapter.setOnItemChildClickListener(itemChildClickListener)
        adapter.setOnImageClickListener(imageClickListener)
        // Glide image requests are paused while the list moves and resumed once it settles, so
        // scrolling does not start loads for rows that pass by quickly.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(requireContext()).resumeRequests()
                } else {
                    Glide.with(requireContext()).pauseRequests()
                }
            }
        })
    }

    override fun onEvent(message: EventMessage) {
        if (message.isEvent(AppConstants.EVENT_COMMODITY_CHANGED)) {
            // The event type must equal this fragment's label value; with label value 2 and type
            // 3, or with no label, the event is ignored.
            val type = message.findValue(Int::class.javaObjectType) as Int
            if (label == null || type != label?.value) {
                return
            }
            val material = message.findValue(CommodityMaterial::class.java)
            // Items are matched by id: an unknown id is inserted at the top and hides the empty
            // view, a known one is replaced where it stands.
            val position = adapter.data.indexOfFirst { it.id == material.id }
            if (position == -1) {
                // 新增的素材
                adapter.addData(0, material)
                if (binding.viewEmpty.visibility == View.VISIBLE) {
                    binding.viewEmpty.visibility = View.GONE
                }
            } else {
                adapter.setData(position, material)
            }
        } else if (message.isEvent(AppConstants.EVENT_COMMODITY_REMOVED)) {
            // 我的主页不用处理
            if (isUserHome) {
                return
            }
            // Index 1 holds the label value because requestDelete posts its values as total, label
            // value, material.
            val type = message.getValue(1) as Int
            if (label == null || type != label?.value) {
                return
            }
            val material = message.findValue(CommodityMaterial::class.java)
            val position = adapter.data.indexOfFirst { it.id == material.id }
            if (position != -1) {
                adapter.removeAt(position)
            }
            // The empty check runs even when no item matched, so an already emptied list still
            // shows the empty view.
            if (adapter.data.size == 0) {
                binding.viewEmpty.visibility = View.VISIBLE
            }
        } else if (message.isEvent(AppConstants.EVENT_MATERIAL_SCOPE_CHANGED)) {
            // wid/unid 变更，重新加载列表
            val wid = message.getValue(0) as String
            val unid = message.getValue(1) as String
            // Writing the scope back into the arguments means that onCreate reads the new values
            // if the fragment is created again.
            arguments?.putString("wid", wid)
            arguments?.putString("unid", unid)
            this.wid = wid
            this.unid = unid
            // Passing true makes requestList use the silent transformer instead of the scheduler
            // transformer.
            refresh(true)
        }
    }

    protected fun autoRefresh() {
        // This starts the layout's refresh, which reaches refresh() through refreshListener rather
        // than calling requestList directly.
        binding.refreshLayout.autoRefresh(0, 1, 0.3F, false)
    }

    protected fun loadMore() {
        // The offset is kept, so the server returns the page after the one last loaded.
        requestList()
    }

    protected fun refresh(jump: Boolean = false) {
        // Resetting to zero asks for the first page again; the response then replaces the whole
        // list.
        offset = 0
        requestList(jump)
    }

    private val refreshListener = object : OnRefreshLoadMoreListener {
        override fun onRefresh(refreshLayout: RefreshLayout) {
            refresh()
        }

        override fun onLoadMore(refreshLayout: RefreshLayout) {
            loadMore()
        }
    }

    private val itemChildClickListener = OnItemChildClickListener { adapter, view, position ->
        val material = adapter.getItem(position) as CommodityMaterial
        onChildClick(material, view)
        if (view.id == R.id.ivAvatar || view.id == R.id.tvName) {
            // On the user home the avatar and name lead nowhere, since that page already shows
            // this user.
            if (!isUserHome) {
                val bundle = Bundle()
                bundle.putString("wid", material.wid)
                bundle.putString("unid", material.unid)
                bundle.putString("userId", material.user_id)
                // The opened home gets the material's own wid, unid and user id, not this
                // fragment's scope.
                ActivityUtils.startActivity(
                    bundle,
                    requireActivity(),
                    UserMaterialHomeActivity::class.java
                )
            }
        } else if (view.id == R.id.btnManager) {
            showActionSheet(material)
        }
    }

    protected abstract fun onChildClick(
        material: CommodityMaterial,
        view: View
    )

    private val imageClickListener = object : CommodityMaterialAdapter.OnImageClickListener {
        override fun onImageClick(
            context: Context,
            nineGrid: NineGridView,
            i: Int,
            imageInfo: MutableList<com.lzy.ninegrid.ImageInfo>
        ) {
            // Each image's large URL becomes the Uri the watcher loads, in the same order as the
            // grid.
            val uriList = ArrayList<Uri>()
            for (info in imageInfo) {
                uriList.add(Uri.parse(info.bigImageUrl))
            }
            val mapList = SparseArray<ImageView>()
            // Each grid child index is mapped to its ImageView, so the watcher can pair every URL
            // with the thumbnail it opens from; index i is the tapped image.
            for (index in 0 until nineGrid.childCount) {
                mapList.put(index, nineGrid[index] as ImageView)
            }
            imageWatcher.show(nineGrid[i] as ImageView, mapList, uriList)
        }
    }

    private fun requestList(jump: Boolean = false) {
        HttpManager.getInstance().create(Api::class.java)
            .listMaterials(label?.value ?: 1, wid, userId, offset)
            .compose(if (jump) {
                HttpManager.silentTransformer()
            } else {
                AppUtils.schedulerTransformer()
            })
            .compose(HttpManager.responseTransformer())
            .compose(lifecycleProvider().bindToLifecycle()).subscribe(object : ToastResultCallback<ListModel<CommodityMaterial>>() {
                override fun onResult(
                    success: Boolean,
                    model: ListModel<CommodityMaterial>?,
                    exception: Exception?
                ) {
                    if (success) {
                        total = model!!.total
                        // A total of zero clears the adapter and shows the empty view; otherwise a
                        // response offset of 1 replaces the list and any other offset appends to
                        // it.
                        if (model.total == 0) {
                            binding.viewEmpty.visibility = View.VISIBLE
                            adapter.setList(null)
                        } else {
                            binding.viewEmpty.visibility = View.GONE
                            if (model.offset == 1) {
                                adapter.setList(model.list)
                            } else {
                                adapter.addData(model.list)
                            }
                            // hasMore false turns off further load-more.
                            binding.refreshLayout.setNoMoreData(!model.hasMore)
                        }
                        // On failure neither the list, total nor offset changes, but the header or
                        // footer below is still finished so the spinner stops.
                        offset = model.offset
                    }
                    // The load-more footer is finished when it is loading, else the refresh header.
                    if (binding.refreshLayout.isLoading) {
                        binding.refreshLayout.finishLoadMore()
                    } else {
                        binding.refreshLayout.finishRefresh()
                    }
                }

            })
    }

    private fun requestDelete(material: CommodityMaterial) {
        HttpManager.getInstance().create(Api::class.java)
            .deleteMaterial(material.id)
            .compose(HttpManager.responseTransformer())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                override fun onSuccess(result: BaseResult) {
                    adapter.remove(material)
                    // This lowers the count only in this fragment; the list is not reloaded unless
                    // the check below asks for it.
                    total--
                    // 自动加载
                    if (adapter.data.size <= 3 && total != adapter.data.size) {
                        refresh()
                    }
                    if (total == 0) {
                        binding.viewEmpty.visibility = View.VISIBLE
                    }
                    // Other fragments with the same label drop the item on receipt; one that finds
                    // no matching id only rechecks its empty state.
                    EventBus.post(AppConstants.EVENT_COMMODITY_REMOVED).apply {
                        setValues(total, label?.value ?: -1, material)
                        send()
                    }
                }
            })
    }

    private fun confirmDelete(material: CommodityMaterial) {
        // The delete request is sent only from the confirm button; cancel just closes the dialog.
        ConfirmDialog(requireContext()).apply {
            setContent("确定删除该素材？")
            setConfirmButton(
                R.string.confirm,
                DialogInterface.OnClickListener { dialog, _ ->
                    requestDelete(material)
                    dialog.dismiss()
                })
            setCancelButton(R.string.cancel, null)
        }.show()
    }

    private fun showActionSheet(material: CommodityMaterial) {
        val sheet = BottomActionSheet.Builder()
        // The span covers the whole word, so the delete entry shows in the primary color while the
        // edit entry keeps the default.
        val spanText = SpannableString("删除")
        spanText.setSpan(
            ForegroundColorSpan(AppUtils.getColor(R.color.primary)),
            0,
            spanText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        sheet.setItems("修改", spanText)
        sheet.setCancelable(true)
        sheet.setOnItemClickListener(object : BottomActionSheet.ItemClickListener {
            override fun onItemClick(sheet: BottomActionSheet, position: Int) {
                // Position 0 is edit and 1 is delete, matching the order passed to setItems; the
                // sheet is dismissed after either choice.
                if (position == 0) {
                    val bundle = Bundle()
                    // The editor gets this fragment's wid, unid and label together with the
                    // material's id, content, pictures and product.
                    bundle.putString("unid", unid)
                    bundle.putString("wid", wid)
                    bundle.putParcelable("selType", label)
                    bundle.putString("id", material.id)
                    bundle.putString("content", material.content)
                    bundle.putStringArrayList("imgList", material.pictures)
                    bundle.putSerializable("commodity", material.product)
                    ActivityUtils.startActivity(
                        bundle,
                        requireActivity(),
                        CommodityMaterialPublishActivity::class.java
                    )
                } else if (position == 1) {
                    confirmDelete(material)
                }
                sheet.dismiss()
            }
        })
        sheet.build().show(childFragmentManager)
    }

    /**
     * It holds no state, so one instance serves every fragment; the subscribers of the publish
     * trigger decide what happens.
     */
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            EventBus.post(AppConstants.EVENT_PUBLISH_TRIGGER).send()
        }
    }
}
