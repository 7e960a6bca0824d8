/*
 * Shows a paged list of video materials for one chosen merchant and, when an item is tapped,
 * copies its title to the clipboard and downloads its video, which is then passed to VideoSaver
 * while a loading dialog shows progress. On view creation the current merchant is restored from
 * preferences, or built from the stored id and name. The merchant list is then loaded, which fills
 * in a missing unid and starts the first material fetch. Paging keeps an offset taken from each
 * reply, and a single Handler posts the dialog updates and dismisses the dialog two seconds after
 * a download ends.
 */
package com.rensatro.tklive.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.CaptureVideoActivity
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.FragmentVideoMaterialBinding
import com.rensatro.tklive.dialog.LoadingDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.Merchant
import com.rensatro.tklive.model.VideoMaterial
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.PrefStore
import com.rensatro.tklive.util.VideoSaver
import com.rensatro.tklive.view.MerchantListPopup
import com.bumptech.glide.Glide
import io.reactivex.disposables.Disposable
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupPosition
import com.lxj.xpopup.interfaces.SimpleCallback
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.download.Downloader
import com.landalin.xlib.download.FileInfo
import com.landalin.xlib.download.ParsedCallback
import com.wxbocai.live.R
import okhttp3.Call
import okhttp3.Response
import java.io.File
import java.io.IOException

class VideoMaterialFragment : BaseFragment() {

    /**
     * Set in onCreateView, so it must not be read before that call.
     */
    private lateinit var mBinding: FragmentVideoMaterialBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = FragmentVideoMaterialBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    private lateinit var mAdapter: MaterialAdapter
    /**
     * Paging cursor sent to getMyTrends; reset to 0 when the merchant changes and overwritten with
     * the reply's offset after each successful fetch.
     */
    private var offset = 0
    /**
     * Assigned in onViewCreated before loadMerchants runs, because that request's success handler
     * reads it; replaced by selectMerchant.
     */
    private lateinit var mCurrMerchant: Merchant
    /**
     * Set only when the merchant list arrives; the picker that reads it can only open after that,
     * since layerMerchant stays disabled until the list has more than one entry.
     */
    private lateinit var mMerchants: List<Merchant>
    private var merchantPopup: MerchantListPopup? = null


    /**
     * Built on first use with requireContext, so the first access has to happen while the fragment
     * is attached; the same instance is reused for every download.
     */
    private val dialogLazy by lazy {
        LoadingDialog(requireContext())
    }
    private var disposable: Disposable? = null
    /**
     * The download in flight, kept so a new download or onDestroy can cancel it.
     */
    private var call: Call? = null
    /**
     * Cancels the running download and drops a pending dismiss message, so no delayed callback
     * touches the dialog after the fragment is gone.
     */
    override fun onDestroy() {
        disposable?.dispose()
        call?.cancel()
        if (handler.hasMessages(0)) {
            handler.removeMessages(0)
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.viewGetVideo.background = AppUtils.createRoundRectDrawable(Color.WHITE, DimenUtils.dp2px(8).toFloat())
        mBinding.layerWXPublish.background = AppUtils.createRoundRectDrawable(Color.WHITE, DimenUtils.dp2px(8).toFloat())

        mBinding.layerMerchant.setOnClickListener(clickListener)
        mBinding.viewGetVideo.setOnClickListener(clickListener)

        initRecyclerView()
        // A saved merchant JSON takes precedence; otherwise a merchant is built from merchant_id
        // (default "0") and merchant_name with an empty unid, which loadMerchants fills in later.
        val savedMerchant = PrefStore.getPref("vm_curr_merchant", "")
        mCurrMerchant = if (savedMerchant.isNotEmpty()) {
            GsonUtils.fromJson(savedMerchant, Merchant::class.java)
        } else {
            val merchantId = PrefStore.getPref("merchant_id", "0")
            val merchantName = PrefStore.getPref("merchant_name", "")
            Merchant(merchantId, "", merchantName, "", "")
        }
        loadMerchants()
        mBinding.tvMerchant.text = mCurrMerchant.name
        //商家点击
        mBinding.layerMerchant.isEnabled = false
    }

    private fun obtainLoadingDialog(): LoadingDialog {
        return dialogLazy
    }

    private val clickListener: SafeClickListener = object : SafeClickListener() {
        // Dispatches on the identity of the clicked view; both views were given this listener in
        // onViewCreated.
        override fun onSafeClick(v: View) {
            if (v === mBinding.layerMerchant) { //商家切换
                showMerchantPicker()
            } else if (v === mBinding.viewGetVideo) { //录制视频
                val intent = Intent(requireActivity(), CaptureVideoActivity::class.java)
                ActivityUtils.startActivity(intent)
            }
        }
    }

    /**
     * Shows the dialog in its downloading state, downloads into the external cache dir, then saves
     * the file and shows the done state; message 0 dismisses the dialog 2 seconds after success or
     * failure.
     */
    private fun downloadVideo(url: String) {
        val loadingDialog = obtainLoadingDialog()
        loadingDialog.updateState(true, "下载中", true)
        loadingDialog.reset()
        loadingDialog.show()

        // Only one download runs at a time; starting another cancels the previous one and drops its
        // pending dismiss.
        call?.cancel()
        handler.removeMessages(0)
        // Written by onProgress and read by the one reused Runnable, so however often it is
        // posted, each run shows the latest text.
        var progressMsg: String = ""
        val callback: Runnable = Runnable {
            loadingDialog.setMessage(progressMsg)
        }

        call = Downloader.downloadFile(
            url,
            requireContext().externalCacheDir!!.absolutePath,
            object : ParsedCallback<FileInfo>() {
                override fun onSuccess(call: Call, response: Response, result: FileInfo) {
                    // A cancelled call leaves the dialog to the next download or to onDestroy.
                    if (call.isCanceled) return
                    val saveFile = File(result.path)
                    // Saving is skipped when the file is missing, but the done state is still
                    // shown.
                    if (saveFile.exists()) {
                        VideoSaver.saveVideo(requireContext(), saveFile, url)
                    }
                    // 执行到这里则认为所有操作都已完成，显示完成状态
                    handler.post {
                        loadingDialog.updateState(true, "视频已保存至相册", false)
                        loadingDialog.show()
                        // Refers to the title that the item click copied before the download
                        // began.
                        ToastUtils.showShort("素材文案已复制到粘贴版")
                    }
                    // Message 0 reaches the handler 2000 ms later and dismisses the dialog, unless
                    // a new download or onDestroy removes it first.
                    handler.sendEmptyMessageDelayed(0, 2000)
                }

                override fun onProgress(currentBytes: Long, totalBytes: Long, done: Boolean) {
                    super.onProgress(currentBytes, totalBytes, done)
                    // For example, 5242880 of 10485760 bytes gives "正在下载5.0/10.0M"; the format
                    // follows the default locale.
                    val mb = 1024f * 1024f
                    progressMsg =
                        "正在下载" + "%.1f".format(currentBytes / mb) + "/" + "%.1f".format(totalBytes / mb) + "M"
                    handler.post(callback)
                }

                override fun onFailure(call: Call, e: IOException) {
                    super.onFailure(call, e)
                    // A cancelled call returns without touching the dialog, so the failure text
                    // never overwrites a newer download's state.
                    if (call.isCanceled) return
                    handler.post {
                        loadingDialog.updateState(false, "下载失败，请重试")
                    }
                    handler.sendEmptyMessageDelayed(0, 2000)
                }
            })
    }

    private fun initRecyclerView() {
        // Adds a 15dp top gap above every item except the one at adapter position 0.
        class RVItemDecoration : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = DimenUtils.dp2px(15)
                }
            }
        }

        mBinding.rvWXPublish.addItemDecoration(RVItemDecoration())
        mBinding.rvWXPublish.adapter =
            MaterialAdapter().also {
                // Kept in mAdapter so fetchMaterials can fill the list and drive load-more.
                this.mAdapter = it
                it.loadMoreModule.setOnLoadMoreListener(loadMoreListener)
                // Copies the title first so it is already on the clipboard when the completion
                // toast mentions it.
                it.setOnItemClickListener { adapter, _, position ->
                    val vm: VideoMaterial = adapter.getItem(position) as VideoMaterial
                    val cbManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cbManager.setPrimaryClip(ClipData.newPlainText("Label", vm.title))
                    downloadVideo(vm.url)
                }
            }
    }


    /**
     * Requests the merchant list bound to the fragment's lifecycle; errors are reported through
     * ToastErrorCallback, and no materials are fetched when the request fails.
     */
    private fun loadMerchants() {
        HttpManager.getInstance()
            .create(Api::class.java)
            .getCommunityMerchantList("")
            .compose(HttpManager.commonTransformer())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastErrorCallback<ListModel<Merchant>>() {
                override fun onSuccess(result: ListModel<Merchant>) {
                    mMerchants = result.list
                    // Switching is enabled only for two or more merchants; with one or none the
                    // picker stays closed.
                    if (mMerchants.size > 1) {
                        mBinding.layerMerchant.isEnabled = true
                        mBinding.ivArrow.visibility = View.VISIBLE
                    }
                    // Fills unid by matching wid, leaving it empty when no listed merchant
                    // matches.
                    if (mCurrMerchant.unid.isEmpty()) {
                        mCurrMerchant.unid = mMerchants.find { it.wid == mCurrMerchant.wid }?.unid ?: ""
                    }
                    fetchMaterials(true)
                }
            })
    }

    private val loadMoreListener: OnLoadMoreListener = OnLoadMoreListener {
        fetchMaterials()
    }

    /**
     * A refresh uses HttpManager.refreshTransformer and a load-more uses
     * AppUtils.schedulerTransformer; both send the current offset.
     */
    private fun fetchMaterials(
        refresh: Boolean = false,
    ) {
        HttpManager.getInstance().create(Api::class.java)
            .getMyTrends(
                mCurrMerchant.wid,
                mCurrMerchant.unid,
                offset
            )
            .compose(HttpManager.commonTransformer())
            .compose(if (refresh) HttpManager.refreshTransformer() else AppUtils.schedulerTransformer())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<VideoMaterial>>() {
                override fun onResult(
                    isSuccess: Boolean,
                    model: ListModel<VideoMaterial>?,
                    error: Exception?
                ) {
                    if (isSuccess) {
                        // A total of 0 hides the section and clears the list.
                        if (model!!.total == 0) {
                            mBinding.layerWXPublish.visibility = View.GONE
                            mAdapter.setNewData(null)
                        } else {
                            mBinding.layerWXPublish.visibility = View.VISIBLE
                            // A reply offset of 1 marks the first page, so its list replaces the
                            // data; any other offset appends.
                            if (model.offset == 1) {
                                mAdapter.setNewData(model.list)
                            } else {
                                mAdapter.addData(model.list)
                            }
                            if (model.hasMore) {
                                mAdapter.loadMoreModule.loadMoreComplete()
                            } else {
                                // Passes true only when the reply with no more pages is also the
                                // first page.
                                mAdapter.loadMoreModule.loadMoreEnd(model.offset == 1)
                            }
                        }
                        // Stored even when the total is 0, and the stored value is sent on the
                        // next load-more.
                        offset = model.offset

                    } else {
                        // On failure the offset stays unchanged, so the next load-more asks for
                        // the same page again.
                        mAdapter.loadMoreModule.loadMoreFail()
                    }
                }
            })
    }

    private class MaterialAdapter :
        BaseQuickAdapter<VideoMaterial, BaseViewHolder>(R.layout.adapter_video_material_wx), LoadMoreModule {

        init {
            addChildClickViewIds(R.id.btn)
        }

        /**
         * Loads the thumbnail center-cropped with Glide and shows the title.
         */
        override fun convert(holder: BaseViewHolder, item: VideoMaterial) {
            Glide.with(holder.itemView).load(item.thumb).centerCrop()
                .into(holder.getView<ImageView>(R.id.ivPic))
            holder.setText(R.id.tvName, item.title)
        }
    }

    private val merchantSelectListener: MerchantListPopup.OnMerchantSelectedListener =
        object : MerchantListPopup.OnMerchantSelectedListener {
            // Only a changed merchant is saved, with the offset reset and the list refreshed; the
            // popup is dismissed either way.
            override fun onMerchantSelected(merchant: Merchant, modified: Boolean) {
                if (modified) {
                    selectMerchant(merchant)
                    offset = 0
                    fetchMaterials(true)
                }
                merchantPopup?.dismiss()
            }
        }

    private fun selectMerchant(merchant: Merchant) {
        mCurrMerchant = merchant
        mBinding.tvMerchant.text = merchant.name
        // Stored as JSON under vm_curr_merchant, the key onViewCreated reads back.
        PrefStore.putPref("vm_curr_merchant", GsonUtils.toJson(merchant))
    }

    private fun showMerchantPicker() {
        // The popup is built once and anchored below merchantAnchor; each later open only
        // refreshes its merchants and listener.
        if (merchantPopup == null) {
            val popup = XPopup
                .Builder(requireContext())
                .atView(mBinding.merchantAnchor)
                .popupPosition(PopupPosition.Bottom)
                .setPopupCallback(object : SimpleCallback() {
                    override fun onDismiss(popupView: BasePopupView) {
                        mBinding.ivArrow.toggle()
                    }
                })
                .asCustom(MerchantListPopup(requireContext()))
            merchantPopup = popup as MerchantListPopup
        }
        merchantPopup?.also {
            it.setMerchants(mCurrMerchant, mMerchants)
            it.setOnMerchantSelectedListener(merchantSelectListener)
            it.show()
        }
        // toggle runs once here on opening and again from onDismiss, so each open and close pair
        // calls it twice.
        mBinding.ivArrow.toggle()
    }

    /**
     * Uses the Looper of the thread that constructs the fragment; only what 0 (dismiss the dialog)
     * is sent, and returning true marks each message handled.
     */
    private val handler = Handler { msg: Message ->
        if (msg.what == 0) {
            dialogLazy.dismiss()
        }
        true
    }
}
