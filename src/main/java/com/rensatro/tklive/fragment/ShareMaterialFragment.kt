/*
 * Builds a shareable product poster for one commodity material and shares it through the WeChat
 * helpers. After the view is created, it waits 200 ms, fetches extra data from the server, turns
 * the returned url into a QR code off the main thread, copies the material text to the clipboard
 * and sets up four tabs. Tabs 0–2 put layout A (a poster with big images, thumbnails, price, specs
 * and QR code) into the scroll view, while tab 3 swaps in layout B, a grid of up to nine pictures;
 * the scroll view holds only one of the two at a time. Image changes leave through
 * ChangeImageListener and come back through updateImages, which relies on currentImageView being
 * recorded at click time. setMaterial must run before the view is created, because mMaterial is
 * read when the fetch starts.
 */
package com.rensatro.tklive.fragment

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.FragmentShareMaterialBinding
import com.rensatro.tklive.databinding.ViewCommodityShareMaterialABinding
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.model.CommodityMaterial
import com.rensatro.tklive.model.CommodityMaterialExtra
import com.rensatro.tklive.model.SimpleTabEntity
import com.rensatro.tklive.model.Spec
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.ImageSaver
import com.rensatro.tklive.util.QrCodeUtils
import com.rensatro.tklive.util.WeChatShare
import com.rensatro.tklive.view.RatioImageView
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.loading.LoadingHelper
import com.wxbocai.live.R

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

class ShareMaterialFragment : BaseFragment() {
    /**
     * Assigned only by setMaterial; as a lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMaterial: CommodityMaterial
    /**
     * Assigned only in the fetch success callback, before setupTabs and renderPictures, both of
     * which depend on it.
     */
    private lateinit var mMaterialExtra: CommodityMaterialExtra
    private lateinit var mBinding: FragmentShareMaterialBinding
    /**
     * Layout B, inflated on the first selection of tab 3 and reused afterwards; stays null until
     * then, which the !! reads in the grid paths rely on.
     */
    private var mContentViewB: View? = null
    /**
     * The image whose picture a pending change request will replace; set by clickListener for big
     * images and thumbnails and consumed by updateImages.
     */
    private var currentImageView: ImageView? = null
    private var changeImageListener: ChangeImageListener? = null
    private var disposable: Disposable? = null
    /**
     * Inflated on first access with the scroll view supplying layout params but not attached
     * (attachToParent false); renderPictures adds it.
     */
    private val mContentBindingA: ViewCommodityShareMaterialABinding by lazy {
        ViewCommodityShareMaterialABinding.inflate(LayoutInflater.from(requireContext()), mBinding.scrollView, false)
    }

    /**
     * Returns a FrameLayout whose child 0 is a square image and child 1 a refresh button in the
     * top end corner. setImageButtonsVisible and clickListener depend on these child indexes. The
     * image tag stores 1 or 0 to record whether it was loaded with rounded corners, and
     * updateImages reads it back. The container tag holds the current URL that is sent with a
     * change request.
     */
    private fun createBigImageView(imageUrl: String, canChangeImage: Boolean): View {
        val context = requireContext()
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.topMargin = DimenUtils.dp(8)
            }
        }
        val imageView = RatioImageView(context).apply {
            setRatio("H,1:1")
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val paintButton = ImageView(context).apply {
            setImageResource(R.mipmap.icon_refresh)
            layoutParams = FrameLayout.LayoutParams(DimenUtils.dp(19), DimenUtils.dp(19)).also {
                it.gravity = Gravity.END
                it.topMargin = DimenUtils.dp(8)
                it.marginEnd = DimenUtils.dp(8)
            }
        }
        container.addView(imageView)
        container.addView(paintButton)
        // The shared clickListener recognises this button only through its FrameLayout parent, in
        // its last branch.
        paintButton.setOnClickListener(clickListener)
        loadImage(imageView, imageUrl, canChangeImage)
        imageView.tag = if (canChangeImage) 1 else 0
        container.tag = imageUrl
        return container
    }

    private fun createSpecView(spec: Spec): View {
        val context = requireContext()
        return TextView(context).apply {
            textSize = 10f
            setTextColor(AppUtils.getColor(R.color.text_black))
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            // Drops the trailing " / " separator
            text = buildString {
                append(spec.label).append("：")
                // Example: label "Size" with values ["S","M"] builds "Size：S / M / ", and cutting
                // the last three characters leaves "Size：S / M".
                for (item in spec.value) {
                    append(item).append(" / ")
                }
            }.let { it.substring(0, it.length - 3) }
        }
    }

    /**
     * Reads "wid" and "unid" from the arguments (an empty string when absent) and requests
     * material info for mMaterial.id. The network call runs on io, QR generation on computation
     * and the result is delivered on the main thread. The lifecycle binding stops delivery after
     * the fragment's lifecycle ends. Only onSuccess is overridden, so failures get
     * ToastErrorCallback's own handling.
     */
    private fun fetchMaterialExtra() {
        val wid = requireArguments().getString("wid", "")
        val unid = requireArguments().getString("unid", "")
        HttpManager.getInstance()
            .create(Api::class.java)
            .getMaterialInfo(mMaterial.id, wid, unid)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map {
                // Builds a 300-size QR code from the returned url here, so the encoding does not
                // run on the main thread.
                val qrCode = QrCodeUtils.createQrCode(it.url, 300)
                it.qrCode = qrCode
                it
            }
            .observeOn(AndroidSchedulers.mainThread())
            .compose(lifecycleProvider().bindToLifecycle<CommodityMaterialExtra>())
            .subscribe(object : ToastErrorCallback<CommodityMaterialExtra>() {
                // Makes the parents of the scroll view and the WeChat button visible, stores the
                // result, builds the tabs, draws mode 0 to match the first tab, then copies
                // mMaterial.content to the clipboard and shows a short toast.
                override fun onSuccess(result: CommodityMaterialExtra) {
                    (mBinding.scrollView.parent as View).isVisible = true
                    (mBinding.btnWX.parent as View).isVisible = true
                    mMaterialExtra = result

                    setupTabs()
                    // Draws the layout for the first tab directly, instead of relying on a tab
                    // selection event.
                    renderPictures(0)

                    val clipboardManager =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("Label", mMaterial.content)
                    clipboardManager.setPrimaryClip(clipData)
                    ToastUtils.showShort("转发文案已复制到粘贴板")
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun renderPictures(mode: Int) {
        val context = requireContext()

        // NestedScrollView accepts only one direct child, so layout B must be removed before
        // layout A is added.
        if (mContentViewB != null && mBinding.scrollView.indexOfChild(mContentViewB!!) != -1) {
            mBinding.scrollView.removeAllViews()
        }
        if (mBinding.scrollView.indexOfChild(mContentBindingA.root) == -1) {
            mBinding.scrollView.addView(mContentBindingA.root)
            // The tip reappears with layout A; the scroll listener then hides it once the bottom
            // is near.
            mBinding.tvScrollTip.isGone = false
        }

        // Scrolls back to the top after each mode switch.
        mBinding.scrollView.fullScroll(View.FOCUS_UP)

        mContentBindingA.root.background =
            AppUtils.createRoundRectDrawable(Color.parseColor("#FF4D4F"), DimenUtils.dp(12).toFloat())
        mContentBindingA.viewInfoBg.background = AppUtils.createCornerRadiiDrawable(
            Color.parseColor("#EEEDF2"),
            0f,
            0f,
            DimenUtils.dp(8).toFloat(),
            DimenUtils.dp(8).toFloat()
        )

        // Cleared on every call, so switching tabs repeatedly does not pile up big images.
        mContentBindingA.llBigImageContainer.removeAllViews()
        val pics = mMaterial.pictures
        when (mode) {
            0 -> {
                mContentBindingA.llBigImageContainer.addView(createBigImageView(pics[0], true))
                mContentBindingA.groupIvSmallImages.isGone = true
            }

            1 -> {
                mContentBindingA.llBigImageContainer.addView(createBigImageView(pics[0], true))
                // Example: with three pictures, slots 1 and 2 get thumbnails and slot 3 is set to
                // gone; with one picture, the whole thumbnail group is hidden.
                if (pics.size <= 1) {
                    mContentBindingA.groupIvSmallImages.isGone = true
                } else {
                    mContentBindingA.groupIvSmallImages.isGone = false
                    val img1 = pics.getOrNull(1)
                    if (img1 == null) {
                        mContentBindingA.btnSmallImage1Re.isGone = true
                    } else {
                        mContentBindingA.btnSmallImage1Re.isGone = false
                        mContentBindingA.btnSmallImage1Re.setOnClickListener(clickListener)
                        // The URL kept in the tag is what clickListener sends with the change
                        // request for this thumbnail.
                        mContentBindingA.ivSmallImage1.tag = img1
                        loadThumbnail(mContentBindingA.ivSmallImage1, img1)
                    }

                    val img2 = pics.getOrNull(2)
                    if (img2 == null) {
                        mContentBindingA.btnSmallImage2Re.isGone = true
                    } else {
                        mContentBindingA.btnSmallImage2Re.isGone = false
                        mContentBindingA.btnSmallImage2Re.setOnClickListener(clickListener)
                        mContentBindingA.ivSmallImage2.tag = img2
                        loadThumbnail(mContentBindingA.ivSmallImage2, img2)
                    }

                    val img3 = pics.getOrNull(3)
                    if (img3 == null) {
                        mContentBindingA.btnSmallImage3Re.isGone = true
                    } else {
                        mContentBindingA.btnSmallImage3Re.isGone = false
                        mContentBindingA.btnSmallImage3Re.setOnClickListener(clickListener)
                        mContentBindingA.ivSmallImage3.tag = img3
                        loadThumbnail(mContentBindingA.ivSmallImage3, img3)
                    }
                }
            }

            2 -> {
                // Example: seven pictures produce five big views; only index 0 gets rounded
                // corners and tag 1.
                pics.take(5).forEachIndexed { index, imageUrl ->
                    mContentBindingA.llBigImageContainer.addView(
                        createBigImageView(
                            imageUrl,
                            index == 0
                        )
                    )
                }
                mContentBindingA.groupIvSmallImages.isGone = true
            }
        }

        Glide.with(context)
            .load(mMaterialExtra.qrCode)
            .into(mContentBindingA.ivQrCode)

        mMaterialExtra.spec?.let { specs ->
            if (specs.isNotEmpty()) {
                // At most the first three specs are shown. The old views are cleared only when a
                // non-empty list arrives.
                mContentBindingA.llSpec.removeAllViews()
                for (spec in specs.take(3)) {
                    mContentBindingA.llSpec.addView(createSpecView(spec))
                }
            }
        }

        mContentBindingA.tvTitle.text = mMaterial.product.name
        mContentBindingA.tvPrice.text = "￥${mMaterial.product.price}"
        // The original price is shown only when yj is non-empty. Assigning paint.flags replaces
        // every flag with strike-through plus anti-alias.
        if (mMaterialExtra.yj.isNullOrEmpty()) {
            mContentBindingA.tvOriPrice.isVisible = false
        } else {
            mContentBindingA.tvOriPrice.isVisible = true
            mContentBindingA.tvOriPrice.text = "￥${mMaterialExtra.yj}"
            mContentBindingA.tvOriPrice.paint.flags =
                Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        }

        if (mMaterialExtra.help_subsidy.isNullOrEmpty()) {
            mContentBindingA.tvActivity.isVisible = false
        } else {
            mContentBindingA.tvActivity.isVisible = true
            mContentBindingA.tvActivity.text = mMaterialExtra.help_subsidy
        }

        Glide.with(mContentBindingA.ivThumb)
            .load(mMaterialExtra.thumb_pic)
            .placeholder(R.mipmap.default_avatar)
            .into(mContentBindingA.ivThumb)
        // The user name goes through AppUtils.ellipsize with limit 12 before the fixed suffix is
        // appended.
        mContentBindingA.tvName.text =
            AppUtils.ellipsize(mMaterialExtra.username, 12) + "给你推荐一个宝贝"
    }

    /**
     * Inflates layout B once, styles its change button and fills a 3-column grid with the first
     * nine pictures at most. It then swaps layout A out of the scroll view and posts a resize that
     * sets the grid height to its width.
     */
    private fun setContentViewB() {
        val context = requireContext()
        if (mContentViewB == null) {
            mContentViewB = LayoutInflater.from(context).run {
                inflate(R.layout.view_commodity_share_material_b, mBinding.scrollView, false)
            }
            mContentViewB!!.run {
                val btn = findViewById<View>(R.id.btnChangeImage)
                btn.background = AppUtils.createRoundRectDrawable(
                    AppUtils.getColor(R.color.page_background),
                    DimenUtils.dp(15).toFloat()
                )
                btn.setOnClickListener(clickListener)

                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
                    layoutManager = GridLayoutManager(context, 3)
                }

                val adapter =
                    object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.adapter_material_image) {
                        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
                            super.onItemViewHolderCreated(viewHolder, viewType)
                            val margin = DimenUtils.dp(2)
                            (viewHolder.getView<View>(R.id.ivPic).layoutParams as ViewGroup.MarginLayoutParams)
                                .setMargins(
                                    margin, margin, margin, margin
                                )
                        }

                        override fun convert(holder: BaseViewHolder, item: String) {
                            Glide.with(holder.itemView.context)
                                .load(item)
                                .transform(
                                    CenterCrop(), RoundedCorners(
                                        DimenUtils.dp(4)
                                    )
                                )
                                .into(holder.getView<ImageView>(R.id.ivPic))
                        }
                    }
                recyclerView.adapter = adapter
                // At most nine images are shown in the grid
                val images = if (mMaterial.pictures.size > 9) {
                    mMaterial.pictures.subList(0, 9)
                } else {
                    mMaterial.pictures
                }
                adapter.setList(images)
            }
        }
        // Same single-child rule as in renderPictures: layout A must leave before layout B is
        // added.
        if (mBinding.scrollView.indexOfChild(mContentBindingA.root) != -1) {
            mBinding.scrollView.removeAllViews()
        }
        if (mBinding.scrollView.indexOfChild(mContentViewB) == -1) {
            mBinding.scrollView.addView(mContentViewB)
            // The tip stays hidden for the grid, and the scroll listener skips tab 3 so it is not
            // shown again.
            mBinding.tvScrollTip.isGone = true
        }

        // Makes the grid square once its width is known
        mContentViewB!!.post {
            val recyclerView = mContentViewB!!.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutParams = recyclerView.layoutParams.also {
                it.height = recyclerView.width
            }
        }
    }

    /**
     * With isRadiusImage, the image is center-cropped and given 8dp rounded top corners only;
     * otherwise it is a plain center crop. Either way it is decoded at 500x500.
     */
    private fun loadImage(imageView: ImageView, imageUrl: String, isRadiusImage: Boolean) {
        val builder = Glide.with(imageView).load(imageUrl)
        if (isRadiusImage) {
            val radius = DimenUtils.dp(8).toFloat()
            builder.transform(CenterCrop(), GranularRoundedCorners(radius, radius, 0f, 0f))
        } else {
            builder.centerCrop()
        }

        builder.override(500, 500).into(imageView)
    }

    /**
     * Thumbnails are center-cropped and decoded at 300x300, smaller than the 500x500 big images.
     */
    private fun loadThumbnail(imageView: ImageView, imageUrl: String) {
        Glide.with(imageView)
            .load(imageUrl)
            .centerCrop()
            .override(300, 300)
            .into(imageView)
    }

    // Shows the scroll tip while more content is below the visible area
    private val onScrollChangeListener = object : NestedScrollView.OnScrollChangeListener {
        // Example: at 3x density the threshold is 120px; with content 2000px tall and a 1000px
        // view, the tip is wanted while scrollY < 880.
        private val threshold = DimenUtils.dp(40)

        override fun onScrollChange(
            v: NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        ) {
            // Tab 3 shows the grid, which never uses the tip.
            if (mBinding.tabLayout.currentTab != 3) {
                // Child 0 is whichever of layout A or B is currently attached.
                val contentHeight = v.getChildAt(0).measuredHeight
                val scrollViewHeight = v.height
                val visible = scrollY + scrollViewHeight < contentHeight - threshold
                if (visible && mBinding.tvScrollTip.isGone) {
                    mBinding.tvScrollTip.isVisible = true
                } else if (!visible && mBinding.tvScrollTip.isVisible) {
                    mBinding.tvScrollTip.isGone = true
                }
            }
        }
    }

    /**
     * Toggles every refresh button before and after the poster snapshot, so the buttons do not
     * appear in the shared image. INVISIBLE keeps their space, so the poster size does not change.
     * Child 1 of each big-image container is the button added by createBigImageView.
     */
    private fun setImageButtonsVisible(visible: Boolean) {
        val visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        for (i in 0 until mContentBindingA.llBigImageContainer.childCount) {
            (mContentBindingA.llBigImageContainer.getChildAt(i) as ViewGroup).getChildAt(1)
                .setVisibility(visibility)
        }

        // Slots set to gone in renderPictures are skipped, so unused thumbnail buttons are not
        // revealed.
        if (mContentBindingA.btnSmallImage1Re.visibility != View.GONE) {
            mContentBindingA.btnSmallImage1Re.visibility = visibility
        }

        if (mContentBindingA.btnSmallImage2Re.visibility != View.GONE) {
            mContentBindingA.btnSmallImage2Re.visibility = visibility
        }

        if (mContentBindingA.btnSmallImage3Re.visibility != View.GONE) {
            mContentBindingA.btnSmallImage3Re.visibility = visibility
        }
    }

    /**
     * Four tabs at positions 0–3; tabSelectListener sends 3 to the grid and every other position
     * to renderPictures as the mode.
     */
    private fun setupTabs() {
        val tabs = arrayListOf<CustomTabEntity>(
            SimpleTabEntity("单图"),
            SimpleTabEntity("四图"),
            SimpleTabEntity("长图"),
            SimpleTabEntity("多图"),
        )
        mBinding.tabLayout.setTabData(tabs)
        mBinding.tabLayout.setOnTabSelectListener(tabSelectListener)
    }

    private val tabSelectListener = object : OnTabSelectListener {
        // Reselecting the current tab does nothing.
        override fun onTabReselect(position: Int) {
        }

        override fun onTabSelect(position: Int) {
            if (position == 3) {
                setContentViewB()
            } else {
                renderPictures(position)
            }
        }
    }

    /**
     * One listener serves every clickable view and tells them apart by identity, in order. The
     * final branch matches any view whose parent is a FrameLayout, so the more specific checks
     * must come first. The grid requests up to 9 images; single images request 1 and record
     * currentImageView before the callback, so updateImages knows which view to reload.
     */
    private val clickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            if (v == mBinding.btnWX) {
                onShareClicked(true)
            } else if (v == mBinding.btnMoments) {
                onShareClicked(false)
            } else if (v.id == R.id.btnChangeImage) {
                val rv = mContentViewB!!.findViewById<RecyclerView>(R.id.recyclerView)
                val images = (rv.adapter!! as BaseQuickAdapter<String, *>).data
                changeImageListener?.onChangeImage(images, 9)
            } else if (v == mContentBindingA.btnSmallImage1Re) {
                currentImageView = mContentBindingA.ivSmallImage1
                changeImageListener?.onChangeImage(mutableListOf(currentImageView!!.tag as String), 1)
            } else if (v == mContentBindingA.btnSmallImage2Re) {
                currentImageView = mContentBindingA.ivSmallImage2
                changeImageListener?.onChangeImage(mutableListOf(currentImageView!!.tag as String), 1)
            } else if (v == mContentBindingA.btnSmallImage3Re) {
                currentImageView = mContentBindingA.ivSmallImage3
                changeImageListener?.onChangeImage(mutableListOf(currentImageView!!.tag as String), 1)
            } else if (v.parent is FrameLayout) {
                val container = v.parent as FrameLayout
                currentImageView = container.getChildAt(0) as ImageView
                changeImageListener?.onChangeImage(mutableListOf(container.tag as String), 1)
            }
        }
    }

    /**
     * Tab 3 shares the separate grid images; the other tabs share one snapshot of the poster.
     */
    private fun onShareClicked(isWeChat: Boolean) {
        if (mBinding.tabLayout.currentTab == 3) {
            shareImages(isWeChat)
        } else {
            saveAndShareImage(isWeChat)
        }
    }

    /**
     * Hides the refresh buttons, then draws the scroll view's child to a bitmap on io and writes
     * it as JPEG quality 95 to shareTempImage.jpg in the external cache. That file is overwritten
     * on each share. It emits the file, or the bitmap when saving fails, and on the main thread
     * restores the buttons and shares whichever was emitted.
     */
    private fun saveAndShareImage(isWeChat: Boolean) {
        setImageButtonsVisible(false)
        Observable.create<Any>(object : ObservableOnSubscribe<Any> {
            override fun subscribe(emitter: ObservableEmitter<Any>) {
                val bitmap = AppUtils.viewToBitmap(mBinding.scrollView.getChildAt(0))
                // The size is logged in KB using integer division; for example, 2,500,000 PNG
                // bytes log as 2441KB.
                LogUtils.d("Bitmap: ${WeChatShare.bitmapToPngBytes(bitmap, false).size / 1024}KB")
                val context = requireContext()
                val tempImageFile =
                    File(context.externalCacheDir, "shareTempImage.jpg")
                if (ImageUtils.save(bitmap, tempImageFile, Bitmap.CompressFormat.JPEG, 95, true)) {
                    LogUtils.d("Image file: ${tempImageFile.length() / 1024}KB")
                    emitter.onNext(tempImageFile)
                } else {
                    emitter.onNext(bitmap!!)
                }
                emitter.onComplete()
            }

        })
            .compose(HttpManager.commonTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Any> {
                override fun accept(t: Any) {
                    setImageButtonsVisible(true)
                    // Scene 0 is passed for friends (isWeChat) and 1 for moments.
                    val scene = if (!isWeChat) 1 else 0
                    if (t is File) {
                        WeChatShare.shareImageFileToWeChat(requireContext(), scene, t.absolutePath)

                    } else if (t is Bitmap) {
                        WeChatShare.shareBitmapToWeChat(requireContext(), scene, t)
                    }
                }
            })
    }

    /**
     * Created on first use and reused for every grid share.
     */
    private val shareHelper: ImageSaver by lazy {
        ImageSaver()
    }

    /**
     * Shares the grid's current data, which may have been replaced by updateImages. Below API 24,
     * sharing to friends uses saveImagesToShareCache; every other case uses saveImages. The
     * loading indicator is shown on start and dismissed on error or finish.
     */
    private fun shareImages(isWeChat: Boolean) {
        val images =
            mContentViewB!!.findViewById<RecyclerView>(R.id.recyclerView).run {
                (adapter!! as BaseQuickAdapter<String, *>).data
            }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isWeChat) {
            shareHelper.saveImagesToShareCache(
                requireContext(),
                images,
                object : ImageSaver.SaveCallback {
                    // Each callback object owns its own list, so every share starts empty.
                    private val uris = ArrayList<Uri>()
                    override fun onStart() {
                        LoadingHelper.getInstance().show()
                    }

                    override fun onItemSaved(
                        imageUrl: String,
                        filePath: String,
                        uri: Uri,
                        progress: Int
                    ) {
                        uris.add(uri)
                    }

                    override fun onError() {
                        LoadingHelper.getInstance().dismiss()
                    }

                    override fun onFinish() {
                        LoadingHelper.getInstance().dismiss()
                        WeChatShare.shareImagesToWeChat(requireContext(), uris)
                    }
                })

        } else {
            shareHelper.saveImages(requireContext(), images, object : ImageSaver.SaveCallback {
                private val uris = ArrayList<Uri>()
                override fun onStart() {
                    LoadingHelper.getInstance().show()
                }

                override fun onItemSaved(
                    imageUrl: String,
                    filePath: String,
                    uri: Uri,
                    progress: Int
                ) {
                    // Only sharing to friends needs the URIs; moments ends in a dialog instead.
                    if (isWeChat) {
                        uris.add(uri)
                    }
                }

                override fun onError() {
                    LoadingHelper.getInstance().dismiss()
                }

                override fun onFinish() {
                    LoadingHelper.getInstance().dismiss()
                    if (isWeChat) {
                        WeChatShare.shareImagesToWeChat(requireContext(), uris)
                    } else {
                        // isWeChat is always false on this path, so the dialog gets the second
                        // title.
                        showShareDialog(isWeChat)
                    }
                }
            })
        }
    }

    /**
     * The positive button dismisses the dialog and launches WeChat; the negative button only
     * closes it. The multi-line message is aligned to the start.
     */
    private fun showShareDialog(isWeChat: Boolean) {
        val title = if (isWeChat) {
            "发送给微信好友"
        } else {
            "去朋友圈转发"
        }
        val dialog = ConfirmDialog(requireContext()).setTitle(title)
        dialog.setMessage("文案已复制，可长按粘贴\n图片已保存到相册\n打开微信，从手机相册中选择图片发布")
        dialog.setPositiveButton("前往微信") { dialogInterface, _ ->
                dialogInterface.dismiss()
                AppUtils.launchWeChat(requireContext())
            }
            .setNegativeButton(R.string.cancel, null)
            .also {
                it.getContentTextView().gravity = Gravity.START
            }
            .show()
    }

    /**
     * On tab 3, the whole grid list is replaced. Otherwise only list[0] is used, and an empty list
     * throws IndexOutOfBoundsException. A FrameLayout parent marks a big image from
     * createBigImageView, whose URL lives on the container; in the other case the URL is stored on
     * the view itself. Either way, the next change request sends the new URL.
     */
    fun updateImages(list: MutableList<String>) {
        if (mBinding.tabLayout.currentTab == 3) {
            mContentViewB!!.findViewById<RecyclerView>(R.id.recyclerView).run {
                (adapter!! as BaseQuickAdapter<String, *>).setList(list)
            }
        } else {
            val imageUrl = list[0]
            val parent = currentImageView?.parent
            if (parent is FrameLayout) {
                // Example: the first big image carries tag 1 and reloads with rounded corners; the
                // others carry 0 and reload with a plain crop.
                val isFullImage = currentImageView?.tag ?: 0 == 1
                loadImage(currentImageView!!, imageUrl, isFullImage)
                parent.tag = imageUrl
            } else {
                loadThumbnail(currentImageView!!, imageUrl)
                currentImageView!!.tag = imageUrl
            }
        }

    }

    /**
     * Holds a single listener, replaced on each call; while none is set, change clicks do nothing.
     */
    fun setOnChangeImageButtonClickListener(listener: ChangeImageListener) {
        this.changeImageListener = listener
    }

    /**
     * maxSelectedNum is 9 for the grid and 1 for a single big image or thumbnail.
     */
    interface ChangeImageListener {
        fun onChangeImage(list: MutableList<String>, maxSelectedNum: Int)
    }

    /**
     * Must be called before onViewCreated, since fetchMaterialExtra reads mMaterial.id.
     */
    fun setMaterial(material: CommodityMaterial) {
        this.mMaterial = material
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = FragmentShareMaterialBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the stored subscription if one is held.
        disposable?.dispose()
    }

    /**
     * Wires the scroll and share listeners and tints the tip's gradient, then starts the fetch 200
     * ms later on the root view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.scrollView.setOnScrollChangeListener(onScrollChangeListener)

        mBinding.btnWX.setOnClickListener(clickListener)
        mBinding.btnMoments.setOnClickListener(clickListener)

        // The tip background must be a GradientDrawable for this cast; its colors are replaced
        // with a fade from semi-transparent black to transparent.
        val gradientDrawable = mBinding.tvScrollTip.background as GradientDrawable
        gradientDrawable.setColors(intArrayOf(Color.parseColor("#85000000"), Color.TRANSPARENT))
        view.postDelayed({
            fetchMaterialExtra()
        }, 200)
    }
}
