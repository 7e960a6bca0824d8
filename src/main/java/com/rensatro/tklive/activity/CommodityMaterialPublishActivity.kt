/*
 * Creates or edits a material post made of text content, up to nine images and, when the label
 * value is 1, a linked commodity with one cropped image. Images come back from the picker (request
 * 1001) and, in single-image mode, pass through the crop screen (1002); the commodity comes from a
 * list screen (1000). Submitting validates the input and shows a loading dialog. It then uploads
 * each local image in turn, puts the returned URLs back at their original positions, posts the
 * form and sends the saved material over the event bus before finishing. Edit mode is chosen by
 * the presence of an "id" extra.
 */
package com.rensatro.tklive.activity

import android.content.DialogInterface
import com.ralrafen.ImagePicker
import com.ralrafen.MimeTypeUtils
import com.ralrafen.util.PathUtils
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.adapter.MaterialPublishImageAdapter
import com.rensatro.tklive.common.ImageLoaderEngine
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.ActivityCommodityMaterialPublishBinding
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.dialog.LoadingDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.Commodity
import com.rensatro.tklive.model.CommodityMaterial
import com.rensatro.tklive.model.CommonResult
import com.rensatro.tklive.model.MPair
import com.rensatro.tklive.model.UploadFile
import com.rensatro.tklive.model.UserMaterial
import com.rensatro.tklive.util.AppStorage
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.FileUriHelper
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.config.TitleBarConfig
import com.wxbocai.live.R
import io.reactivex.disposables.Disposable
import java.io.File
import org.json.JSONArray

class CommodityMaterialPublishActivity : BaseActivity() {
    private lateinit var binding: ActivityCommodityMaterialPublishBinding
    private lateinit var imageAdapter: MaterialPublishImageAdapter
    /**
     * Label given by the caller: value 1 means single-image crop mode with a required commodity,
     * and any other value allows several images and hides the commodity row.
     */
    private lateinit var type: UserMaterial.Label
    private var commodity: Commodity? = null
    /**
     * Output target for the crop screen, created just before cropping and read back when request
     * 1002 returns.
     */
    private var cropUri: Uri? = null

    /**
     * Kept so the back-key cancel prompt can stop a save request that is in flight.
     */
    private var submitDisposable: Disposable? = null
    /**
     * Holds the current image upload; each upload in the chain replaces it, and disposing it halts
     * the chain because the next upload starts only from a success callback.
     */
    private var uploadDisposable: Disposable? = null
    /**
     * Identifiers read from the intent in initBinding, passed to the commodity list screen and
     * sent with the submit parameters.
     */
    private var wid = "0"
    private var unid = "0"

    /**
     * Created not cancelable, so back presses while it shows reach keyListener.
     */
    private val loadingDialog by lazy { LoadingDialog(this, false) }

    private val clickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            if (v === binding.viewCommodity) {
                val bundle = Bundle()
                bundle.putString("wid", wid)
                bundle.putString("unid", unid)
                bundle.putSerializable("commodity", commodity)
                // The current wid, unid and commodity go along to the list screen, and its answer
                // returns under request 1000.
                ActivityUtils.startActivityForResult(bundle, this@CommodityMaterialPublishActivity, MaterialCommodityListActivity::class.java, 1000)
            } else if (v === binding.btnBack) {
                finish()
            } else if (v === binding.btnSubmit) {
                validateAndSubmit()
            }
        }
    }
    private val itemClickListener = object : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val imgAdapter = adapter as MaterialPublishImageAdapter
            // Items are strings, and the adapter marks one of them as the add-tile placeholder.
            val url = imgAdapter.getItem(position) as String
            if (imgAdapter.isAddItem(url)) {
                // Remaining slots: single-image mode allows one pick, otherwise 9 minus the real
                // images, so with 4 images already added the picker allows 5.
                val selMax = if (type.value == 1) 1 else 9 - imgAdapter.getRealCount()
                val creator = ImagePicker.from(this@CommodityMaterialPublishActivity)
                    .choose(MimeTypeUtils.getImageTypes())
                creator.theme(R.style.CustomMatisseStyle)
                creator.maxSelectable(selMax)
                creator.imageEngine(ImageLoaderEngine())
                creator.countable(false)
                creator.forResult(1001)
            }
        }
    }
    private val itemChildClickListener = object : OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val vId = view.id
            if (vId == R.id.ivDel) {
                // Removing an image frees a slot for the next pick.
                imageAdapter.removeAt(position)
            }
        }
    }
    private val contentWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Line breaks are not counted toward the 200 counter, so "ab\ncd" shows 4/200.
            var content = s
            if (!TextUtils.isEmpty(s)) {
                content = s.toString().replace("\n", "")
            }

            binding.tvContentCount.text = "${content.length}/200"
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Acts only on back while the loading dialog is visible; returning true consumes the key so
     * the dialog stays up until the prompt is answered, and any other key falls through with
     * false.
     */
    private val keyListener = DialogInterface.OnKeyListener { dialog, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && loadingDialog.isShowing) {
            val confirmDialog = ConfirmDialog(this)
            confirmDialog.setMessage("是否要取消提交数据")
            confirmDialog.setPositiveButton(
                "是",
                DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Both are disposed because a submit may be in either the upload phase or the
                    // save phase.
                    uploadDisposable?.dispose()
                    submitDisposable?.dispose()
                    // A disposed request calls back no more, so the loading dialog is closed here.
                    loadingDialog.dismiss()
                }
            ).setNegativeButton("否", null).show()
            return@OnKeyListener true
        }
        false
    }

    //待上传图片的索引
    private val uploadList by lazy { mutableListOf<MPair<Int, String>>() }

    override fun getRootView(): LinearLayout = binding.root


    override fun initBinding() {
        binding = ActivityCommodityMaterialPublishBinding.inflate(layoutInflater)

        // wid, unid and selType are required extras, and the non-null assertions throw if a caller
        // leaves one out.
        wid = intent.getStringExtra("wid")!!
        unid = intent.getStringExtra("unid")!!
        type = intent.getParcelableExtra<UserMaterial.Label>("selType")!!
    }

    override fun configureTitleBar(config: TitleBarConfig) {
        super.configureTitleBar(config)
        config.showTitleBar = true
        config.showBackButton = true
        // This title and the submit parameters both pick edit versus create by checking for the
        // "id" extra.
        config.title = if (intent.hasExtra("id")){
            "修改${type.label}"
        }else{
            "发布${type.label}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.viewCommodity.setOnClickListener(clickListener)
        binding.btnBack.setOnClickListener(clickListener)
        binding.btnSubmit.setOnClickListener(clickListener)
        binding.etContent.addTextChangedListener(contentWatcher)

        binding.recyclerView.layoutManager = GridLayoutManager(this, 3)
        imageAdapter = MaterialPublishImageAdapter()
        binding.recyclerView.adapter = imageAdapter
        imageAdapter.setOnItemClickListener(itemClickListener)
        imageAdapter.setOnItemChildClickListener(itemChildClickListener)

        if (type.value == 1) {
            // In single-image mode the caller must pass a commodity, because the cast fails when
            // the extra is missing.
            commodity = intent.getSerializableExtra("commodity") as Commodity
            binding.tvCommodityName.text = commodity!!.name
        } else {
            binding.viewCommodity.visibility = View.GONE
        }
        //非新增模式
        if (intent.hasExtra("id")) {
            // Edit mode pre-fills the content and the existing images; entries starting with
            // "http" are not uploaded again at submit.
            binding.etContent.setText(intent.getStringExtra("content") ?: "")
            val imgList = intent.getStringArrayListExtra("imgList") ?: emptyList()
            imageAdapter.addData(imgList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            //选择商品
            if (data != null) {
                // The returned commodity replaces the current one, and its name is shown.
                commodity = data.getSerializableExtra("commodity") as Commodity
                binding.tvCommodityName.text = commodity!!.name
            }
        } else if (requestCode == 1001) {
            //返回图片
            if (resultCode == RESULT_OK && data != null) {
                val result = ImagePicker.obtainResult(data)
                if (result != null) {
                    // Only the first result is cropped, since maxSelectable was 1 in this mode.
                    if (type.value == 1) {//单图 裁剪模式
                        cropUri = createCropUri()
                        startCrop(result[0])
                    } else {
                        val list = ArrayList<String>()
                        for (uri in result) {
                            // Picker URIs are turned into file paths, and a URI that yields no
                            // path is added as an empty string.
                            val url = PathUtils.getPath(this, uri) ?: ""
                            list.add(url)
                        }
                        imageAdapter.addData(list)
                    }
                }
            }
        } else if (requestCode == 1002) {
            //图片裁剪完成
            if (resultCode == RESULT_OK) {
                // Resolves a file path from the URI built by createCropUri, using the same
                // provider authority.
                val path = FileUriHelper.getPath(
                    this,
                    cropUri,
                    "com.wxbocai.live.file.provider"
                )
                imageAdapter.addData(listOf(path!!))
            }
        }
    }

    /**
     * 验证参数并提交
     */
    private fun validateAndSubmit() {
        val text = binding.etContent.text
        // Checks run in order and stop at the first failure with a toast: content, then the
        // commodity in single-image mode, then at least one image.
        if (text.isNullOrBlank()) {
            ToastUtils.showShort("请输入内容")
            return
        }
        if (type.value == 1 && commodity == null) {
            ToastUtils.showShort("请选择关联商品")
            return
        }
        if (imageAdapter.getPicsWithoutAdd().isEmpty()) {
            ToastUtils.showShort("请添加图片")
            return
        }
        // The loading dialog is shown before any upload starts, and it is dismissed on upload
        // failure, when the save returns, or when the user cancels the submit.
        loadingDialog.setOnKeyListener(keyListener)
        loadingDialog.setMessage("提交数据中")
        loadingDialog.show()
        prepareUploads()
    }

    /**
     * 提交到服务器
     */
    private fun postMaterial(list: List<String>) {
        // Values are nullable because the "id" extra may resolve to null.
        val params = HashMap<String, String?>()
        if (intent.hasExtra("id")) {
            params["id"] = intent.getStringExtra("id")
        }
        params["wid"] = wid
        params["unid"] = unid
        params["content"] = binding.etContent.text.toString()
        params["type"] = type.value.toString()
        commodity?.let {
            // goods_id is sent only when a commodity is set, which validation requires for label
            // value 1.
            params["goods_id"] = it.id
        }
        params["pictures"] = toJsonArray(list)
        HttpManager.getInstance().create(Api::class.java)
            .postMaterial(params)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<CommonResult>() {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    submitDisposable = d
                }

                override fun onResult(success: Boolean, result: CommonResult?, e: Exception?) {
                    super.onResult(success, result, e)
                    if (success) {
                        val commodityMaterial =
                            GsonUtils.fromJson(result!!.info, CommodityMaterial::class.java)
                        val messages = EventBus.obtain(
                            AppConstants.EVENT_COMMODITY_CHANGED
                        )
                        messages.setValues(commodityMaterial, type.value)
                        messages.post()
                        finish()
                    } else {
                        ToastUtils.showShort("提交数据失败")
                    }
                    // The dialog is dismissed on both outcomes; on success the activity is already
                    // finishing.
                    loadingDialog.dismiss()
                }
            })
    }

    private fun createCropUri(): Uri {
        // Timestamped name in the app temp directory, the same directory that
        // submitWithUploadedImages clears after the uploads.
        val path = AppStorage.getTempDir() + File.separator + "croppedPic_" + System.currentTimeMillis() + ".jpg"
        return FileUriHelper.getUri(
            this,
            path,
            "com.wxbocai.live.file.provider"
        )
    }

    private fun toJsonArray(list: List<String>): String {
        val jsonArray = JSONArray(list)
        return jsonArray.toString()
    }

    /**
     * 启动裁剪界面
     */
    private fun startCrop(input: Uri) {
        val manufacturer = Build.MANUFACTURER
        //单图模式为指定分辨率的图片
        val aspect: Pair<Int, Int> = if (manufacturer.contains("HUAWEI")) {
            Pair.create(9998, 9999)
        } else {
            Pair.create(1, 1)
        }
        val outputSize = Pair.create(800, 800)
        AppUtils.startCropActivity(this, input, cropUri!!, aspect, outputSize, 1002)
    }

    /**
     * 准备上传图片
     */
    private fun prepareUploads() {
        uploadList.clear()
        val list = imageAdapter.getPicsWithoutAdd()
        var i = 0
        // Entries starting with "http" are kept as they are; local files are recorded with their
        // index, so [http-url, /a.jpg, /b.jpg] yields (1,/a.jpg) and (2,/b.jpg).
        for (url in list) {
            if (!url.startsWith("http")) {
                uploadList.add(MPair(i, url))
            }
            i++
        }
        // With nothing to upload the list is posted directly; otherwise the uploads start from the
        // first entry and chain onward.
        if (uploadList.isEmpty()) {
            postMaterial(list)
        } else {
            uploadImage(uploadList[0])
        }
    }

    /**
     * 上传图片并更新为服务器url
     * @param upload 待上传信息
     */
    private fun uploadImage(upload: MPair<Int, String>) {
        // Uploads run one at a time, and each success starts the next, so they follow the order of
        // uploadList.
        HttpManager.getInstance().create(Api::class.java)
            .uploadFile(File(upload.second))
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object :ToastResultCallback<UploadFile>(){
                override fun onFailed(e: Exception) {
                    super.onFailed(e)
                    ToastUtils.showShort("提交数据失败")
                    // A failed upload ends the whole submit; the next submit rebuilds uploadList
                    // from the adapter, which still holds the local paths.
                    loadingDialog.dismiss()
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    uploadDisposable = d
                }

                override fun onSuccess(t: UploadFile) {
                    // The pair is changed in place so submitWithUploadedImages can read the URL,
                    // and indexOf then finds it to locate the next entry.
                    upload.second = t.imgUrl
                    val index = uploadList.indexOf(upload)
                    val nextUpload = uploadList.getOrNull(index + 1)
                    if (nextUpload == null) {
                        submitWithUploadedImages()
                    } else {
                        uploadImage(nextUpload)
                    }
                }
            })
    }

    /**
     * 更新上传了的图片参数提交表单
     */
    private fun submitWithUploadedImages() {
        // Temp files, cropped images among them, are deleted once every upload has finished.
        FileUtils.deleteAllInDir(AppStorage.getTempDir())
        val list = imageAdapter.getPicsWithoutAdd()
        // A copy of the adapter list with each uploaded index replaced keeps the user's order, so
        // [url0, /a.jpg] with (1, url1) becomes [url0, url1].
        val paramList: MutableList<String> = list.toMutableList()
        for (upload in uploadList) {
            paramList[upload.first] = upload.second
        }
        postMaterial(paramList)
    }
}
