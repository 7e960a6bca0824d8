/*
 * Lets a user create a new live room or, when opened with isUpdate set, edit an existing one and
 * then go on to the live pusher screen. Form state lives in fields: the chosen merchant, the pay
 * type, two cover URLs and the server's LiveTypes, which supplies both the pay type choices and
 * the count of paying viewers. Covers pass through a chain of activity results. chooseImage starts
 * the camera (100) or the gallery (111), either result is cropped (122), and the cropped file is
 * uploaded into the slot coverType named when the chain began. Create mode posts the room and
 * finishes. Update mode sends only when a field changed, then checks camera and microphone
 * permissions before starting LivePusherActivity.
 */
package com.rensatro.tklive.activity

import android.Manifest
import com.ralrafen.ImagePicker
import com.ralrafen.MimeTypeUtils
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import androidx.core.util.Pair
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.pusher.LivePusherActivity
import com.rensatro.tklive.common.ImageLoaderEngine
import com.rensatro.tklive.databinding.ActivityCreateLiveRoomBinding
import com.rensatro.tklive.dialog.BottomActionSheet
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.LiveRoom
import com.rensatro.tklive.model.LiveTypes
import com.rensatro.tklive.model.Merchant
import com.rensatro.tklive.model.UploadFile
import com.rensatro.tklive.util.AppSettingsLauncher
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.util.FilePaths
import com.rensatro.tklive.util.UriUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.ui.PageConfig
import com.wxbocai.live.R
import java.io.File
import java.util.HashMap
import pub.devrel.easypermissions.EasyPermissions

/**
 * Acts as its own click listener and permission callback receiver. Request codes 99, 100, 111 and
 * 122 are activity results, and 12000 and 13000 are permission requests; each must match between
 * the code that starts it and the code that handles it.
 */
class CreateLiveRoomActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, View.OnClickListener {

    companion object {
        /**
         * Both are needed to stream; onPermissionsGranted compares the granted list's size with
         * this array's size to know that both were granted.
         */
        private val cameraPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        @JvmStatic
        fun open(context: Context, isUpdate: Boolean, liveRoom: LiveRoom?) {
            val intent = Intent(context, CreateLiveRoomActivity::class.java)
            intent.putExtra("isUpdate", isUpdate)
            if (liveRoom != null) {
                intent.putExtra("LiveInfo", liveRoom)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var binding: ActivityCreateLiveRoomBinding
    /**
     * Chosen only in create mode, through request 99; update mode uses the room's own wid instead.
     */
    private var merchant: Merchant? = null
    /**
     * 0 is free, 1 is paid and 2 is password protected, as applyPayTypeUi shows; it comes from the
     * room in update mode or from the picked LiveTypes entry.
     */
    private var payType = 0
    /**
     * Server URLs of uploaded covers, not local paths; both must be non-empty before a create or
     * an update is sent.
     */
    private var horizontalIcon: String? = null
    private var verticalIcon: String? = null
    /**
     * Content URIs built in onCreate for fixed file paths; the camera writes into cameraPicUri's
     * file and the crop writes into cropPicUri's file, which is then uploaded.
     */
    private lateinit var cameraPicUri: Uri
    private lateinit var cropPicUri: Uri
    /**
     * 0 is the horizontal cover and 1 the vertical; set before chooseImage and read later by
     * cropImage and uploadCoverImage, so one pick must finish before the other cover is started.
     */
    private var coverType = 0
    // 编辑直播间
    private var isUpdate = false
    private var liveRoom: LiveRoom? = null
    private var liveTypes: LiveTypes? = null // 付费直播间信息
    private var splitProfitEnabled = false // 是否开启分润
    /**
     * Sent to LivePusherActivity as RepayType; only the free-watch dialog changes it, to 0 for
     * free viewing or 1 to charge again.
     */
    private var repayType = -1

    override fun configure(config: PageConfig) {
        super.configure(config)
        config.run {
            isNeedEnableWhiteTheme = true
            isNeedSetStatusBarColor = true
            title = "创建直播间"
        }
    }

    override fun getContentView(): View {
        return binding.root
    }

    override fun inflateBinding() {
        binding = ActivityCreateLiveRoomBinding.inflate(layoutInflater)
    }

    /**
     * Always false; the rationale strings passed to EasyPermissions are empty, and this screen's
     * own dialogs explain the request. A denial reads the system's answer from super instead.
     */
    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built first because the camera, crop and upload steps all rely on these URIs, and
        // reading a lateinit field before this would throw.
        cameraPicUri = UriUtils.getUri(this, FilePaths.capturedImageFilePath(), "com.wxbocai.live.file.provider")
        cropPicUri = UriUtils.getUri(this, FilePaths.pickedImageFilePath(), "com.wxbocai.live.file.provider")
        isUpdate = intent.getBooleanExtra("isUpdate", false)
        // Update mode fills the form from the passed room and fetches its LiveTypes quietly
        // (reload false), so pay_num is ready when the save button is tapped.
        if (isUpdate) {
            mIToolbar.titleTextView.text = "直播间资料"
            fillFromLiveRoom()
            loadLiveTypes(false, "", liveRoom?.id ?: "")
        }

        // Attached after fillFromLiveRoom has set the switch, so that first state reaches the
        // views through applyPayTypeUi rather than through this listener.
        binding.switchSplitProfit.setOnCheckedChangeListener(splitProfitListener)
        initClickListeners()
    }

    override fun onClick(v: View) {
        // Drops taps that AppUtils.isRepeatClick flags, so a quick double tap does not open two
        // sheets or send two requests.
        if (AppUtils.isRepeatClick(this)) return

        // 隐藏软键盘
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }

        // Views are compared by identity; each branch matches one view wired in
        // initClickListeners.
        when (v) {
            binding.ivCoverH -> {
                coverType = 0
                chooseImage()
            }
            binding.llSelectMerchant -> {
                val bundle = Bundle()
                // Passes the current wid, which is null before any merchant is chosen; the
                // chooser's answer comes back under request 99.
                bundle.putString("wid", merchant?.wid)
                ActivityUtils.startActivityForResult(bundle, this, SelectMerchantActivity::class.java, 99)
            }
            binding.ivCoverV -> {
                coverType = 1
                chooseImage()
            }
            binding.tvCreateLive -> {
                if (isUpdate) {
                    // 付费直播间，更新时提示收费用户免费观看
                    if (payType == 1 && (liveTypes?.pay_num ?: 0) != 0) {
                        showFreeWatchDialog()
                        return
                    }
                    updateLiveRoom()
                } else {
                    createLiveRoom()
                }
            }
            binding.tvType -> {
                // Types load on the first tap with reload true, which shows a loading indicator
                // and opens the picker when the response arrives; later taps reuse the cached
                // list. Create mode needs a merchant because types are fetched per wid.
                if (liveTypes == null) {
                    if (isUpdate) {
                        loadLiveTypes(true, "", liveRoom!!.id)
                    } else {
                        if (merchant == null) {
                            ToastUtils.showShort("请先选择所属商户")
                            return
                        }
                        loadLiveTypes(true, merchant!!.wid)
                    }
                } else {
                    showLiveTypePicker()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            99 -> {
                // 选择商户
                if (resultCode == Activity.RESULT_OK) {
                    // Assumes that RESULT_OK always carries the Merchant under the key data.
                    val selectedMerchant = data!!.getSerializableExtra("data") as Merchant
                    // Types are refetched only when the merchant really changes; choosing the same
                    // wid again keeps the cached liveTypes.
                    if (merchant == null || !TextUtils.equals(merchant?.wid, selectedMerchant.wid)) {
                        merchant = selectedMerchant
                        binding.tvSelectedMerchant.text = merchant?.name
                        loadLiveTypes(false, selectedMerchant.wid)
                    }
                }
            }
            100 -> { // 拍照回调
                if (resultCode == Activity.RESULT_OK) {
                    // The camera has written the photo to cameraPicUri's file, which now goes to
                    // the crop step.
                    cropImage(cameraPicUri)
                }
            }
            111 -> { // 选择图片
                if (resultCode == Activity.RESULT_OK && null != data) {
                    val files = ImagePicker.obtainResult(data)
                    files?.run {
                        // Only the first item is used; maxSelectable(1) in chooseImage limits the
                        // pick to one image.
                        cropImage(this[0])
                    }
                }
            }
            122 -> { // 裁剪图片
                if (resultCode == Activity.RESULT_OK) {
                    // This is the file behind cropPicUri, written by the crop activity; it is the
                    // same path that built that URI in onCreate.
                    uploadCoverImage(FilePaths.pickedImageFilePath())
                }
            }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            // Camera-only request from chooseImage; once granted, the photo is taken just as if
            // the permission had already been held.
            12000 -> {
                AppUtils.startCamera(this, cameraPicUri, 100)
            }

            13000 -> {
                // The grant may be partial. The pusher starts only when both camera and microphone
                // are in the list; any refused one arrives in onPermissionsDenied.
                if (perms.size == cameraPermissions.size) {
                    startLivePusher()
                }
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            12000 -> {
                // Calls super because this class's override always returns false. A false answer
                // from the system after a denial usually means the user asked not to be asked
                // again, so only the app settings page can grant it.
                if (!super.shouldShowRequestPermissionRationale(perms[0])) {
                    AppSettingsLauncher.openSettings(this)
                } else {
                    ConfirmDialog(this).run {
                        message("授予权限后你才能使用相机拍照")
                        positiveButton("确定", DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }).show()
                    }
                }
            }

            13000 -> {
                // If either of the two permissions is refused permanently, settings open;
                // otherwise a dialog explains why both are needed.
                if (perms.any { !super.shouldShowRequestPermissionRationale(it) }) {
                    AppSettingsLauncher.openSettings(this)
                } else {
                    ConfirmDialog(this).run {
                        message("授予权限后你才能使用直播功能")
                        positiveButton("确定", DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }).show()
                    }
                }
            }
        }
    }

    /**
     * A nested class can still write the activity's private payType. Refreshing with empty text
     * clears the price or password field whenever the type is picked. Position -1 keeps the old
     * payType but still refreshes and dismisses.
     */
    private class LiveTypeSelectListener(private val types: LiveTypes, private val activity: CreateLiveRoomActivity) : BottomActionSheet.ItemClickListener {
        override fun onItemClick(sheet: BottomActionSheet, position: Int) {
            if (position != -1) {
                // The row index maps back into types because showLiveTypePicker builds the labels
                // in the same order.
                activity.payType = types.types[position].value
            }
            activity.applyPayTypeUi("")
            sheet.dismiss()
        }
    }

    /**
     * Shows the profit input and tip only while the switch is on; createLiveRoom and
     * updateLiveRoom read the switch directly and send 0 when it is off.
     */
    private val splitProfitListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        splitProfitEnabled = isChecked
        if (isChecked) {
            binding.viewEditProfit.visibility = View.VISIBLE
            binding.tvSplitProfitTip.visibility = View.VISIBLE
        } else {
            binding.viewEditProfit.visibility = View.GONE
            binding.tvSplitProfitTip.visibility = View.GONE
        }
    }

    /**
     * Position 0 takes a photo: the camera opens at once under 100 if CAMERA is held, otherwise
     * permission 12000 is requested first. Position 1 opens the gallery for one image under 111.
     * The sheet closes either way.
     */
    private fun chooseImage() {
        val builder = BottomActionSheet.Builder()
        builder.setItems("拍照", "从相册选择")
        builder.setOnItemClickListener { sheet: BottomActionSheet, position: Int ->
            if (position == 0) { // 拍照
                if (EasyPermissions.hasPermissions(this@CreateLiveRoomActivity, Manifest.permission.CAMERA)) {
                    AppUtils.startCamera(this@CreateLiveRoomActivity, cameraPicUri, 100)
                } else {
                    EasyPermissions.requestPermissions(this@CreateLiveRoomActivity, "", 12000, Manifest.permission.CAMERA)
                }
            } else if (position == 1) { // 相册
                val selection = ImagePicker.from(this@CreateLiveRoomActivity).choose(MimeTypeUtils.getImageTypes())
                selection.theme(R.style.CustomMatisseStyle)
                selection.capture(false)
                selection.maxSelectable(1)
                selection.imageEngine(ImageLoaderEngine())
                selection.countable(false)
                selection.forResult(111)
            }
            sheet.dismiss()
        }
        val dialog = builder.build()
        dialog.show(supportFragmentManager)
    }

    /**
     * 裁剪封面
     */
    private fun cropImage(sourcePicUri: Uri) {
        // Aspect and size depend on the cover being set: horizontal is 16:9 at 960×540 and
        // vertical is 3:5 at 450×750. Any other coverType leaves both null.
        var coverSize: Pair<Int, Int>? = null
        var outputSize: Pair<Int, Int>? = null
        when (coverType) {
            0 -> { // 横屏封面
                coverSize = Pair.create(16, 9)
                outputSize = Pair.create(960, 540)
            }

            1 -> { // 竖屏封面
                coverSize = Pair.create(3, 5)
                outputSize = Pair.create(450, 750)
            }

            else -> {}
        }
        AppUtils.startCropActivity(this, sourcePicUri, cropPicUri, coverSize, outputSize, 122)
    }

    private fun uploadCoverImage(filePath: String) {
        // The request is bound to this activity's lifecycle, and errors are shown as toasts by
        // ToastErrorCallback.
        HttpManager.getInstance().create(Api::class.java)
            .uploadFile(File(filePath))
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<UploadFile>() {
                override fun onSuccess(result: UploadFile) {
                    // coverType is read when the upload finishes, so it still names the slot
                    // chosen at the start. The horizontal preview is centre-cropped and then
                    // rounded; the vertical one is only rounded.
                    if (coverType == 0) {
                        horizontalIcon = result.imgUrl
                        Glide.with(this@CreateLiveRoomActivity)
                            .load(result.imgUrl)
                            .transform(CenterCrop(), RoundedCorners(DimenUtils.dp2px(4)))
                            .into(binding.ivCoverH)
                    } else if (coverType == 1) {
                        verticalIcon = result.imgUrl
                        Glide.with(this@CreateLiveRoomActivity)
                            .load(result.imgUrl)
                            .transform(RoundedCorners(DimenUtils.dp2px(4)))
                            .into(binding.ivCoverV)
                    }
                }
            })
    }

    /**
     * Create mode passes the merchant's wid with an empty liveId; update mode passes an empty wid
     * with the room id. reload true adds a loading transformer and opens the picker on success;
     * reload false only caches the result.
     */
    private fun loadLiveTypes(reload: Boolean, wid: String?, liveId: String? = "") {
        var request = HttpManager.getInstance().create(Api::class.java)
            .initCreateLive(wid, liveId)
            .compose(HttpManager.applySchedulers())

        if (reload) {
            request = request.compose(HttpManager.loadingTransformer())
        }
        request.compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<LiveTypes>() {
                override fun onSuccess(result: LiveTypes) {
                    liveTypes = result
                    if (reload) {
                        showLiveTypePicker()
                    }
                }
            })
    }

    private fun showLiveTypePicker() {
        liveTypes?.run {
            // Labels keep the order of types, so the clicked position indexes straight back into
            // the list.
            val labels = arrayOfNulls<String>(types.size)
            for (i in types.indices) {
                labels[i] = types[i].label
            }
            val builder = BottomActionSheet.Builder()
            builder.setItems(*labels)
            // Here this is the LiveTypes receiver of run, and the second argument is the activity.
            builder.setOnItemClickListener(LiveTypeSelectListener(this, this@CreateLiveRoomActivity))
            builder.build().show(supportFragmentManager)
        }
    }

    private fun createLiveRoom() {
        // Trimming with it <= ' ' removes spaces and control characters at both ends.
        val title = binding.etTitle.text.toString().trim { it <= ' ' }
        val intro = binding.etIntro.text.toString().trim { it <= ' ' }
        val type = binding.etType.text.toString().trim { it <= ' ' }
        var splitProfit = binding.etSplitProfit.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(title)) {
            ToastUtils.showShort("请输入直播名称")
            return
        }
        if (merchant == null) {
            ToastUtils.showShort("请选择所属商户")
            return
        }
        if (TextUtils.isEmpty(horizontalIcon)) {
            ToastUtils.showShort("请设置横屏封面")
            return
        }
        if (TextUtils.isEmpty(verticalIcon)) {
            ToastUtils.showShort("请设置竖屏封面")
            return
        }
        // etType holds the price for pay type 1 and the password for pay type 2, so the same field
        // is checked with a different message.
        if (payType == 1 && TextUtils.isEmpty(type)) {
            ToastUtils.showShort("请输入直播收费金额")
            return
        }
        if (payType == 2 && TextUtils.isEmpty(type)) {
            ToastUtils.showShort("请输入直播密码")
            return
        }
        // With the switch off, the benefit sent is 0 whatever the field holds; with it on, an
        // empty value is sent as it is.
        if (!binding.switchSplitProfit.isChecked) {
            splitProfit = "0"
        }
        val params = HashMap<String, String>()
        params["icon"] = verticalIcon ?: ""
        params["horizontal_icon"] = horizontalIcon ?: ""
        params["title"] = title
        params["content"] = intro
        params["wid"] = merchant?.wid ?: ""
        params["pay_type"] = payType.toString()
        // This type is a fixed 4 and is separate from pay_type; the form field called type goes
        // into price or code instead.
        params["type"] = "4"
        if (payType == 1) {
            params["price"] = type
            // 分润可为空
            params["benefit"] = splitProfit
        }
        if (payType == 2) {
            params["code"] = type
        }

        HttpManager.getInstance().create(Api::class.java)
            .postLive(params)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                override fun onSuccess(result: BaseResult) {
                    ToastUtils.showShort("创建直播成功")
                    finish()
                }
            })
    }

    /**
     * Validates like createLiveRoom, but also compares each field with the original liveRoom and
     * sends an update only if something differs. Either way it ends in the permission check that
     * leads to the pusher.
     */
    private fun updateLiveRoom() {
        val title = binding.etTitle.text.toString().trim { it <= ' ' }
        val intro = binding.etIntro.text.toString().trim { it <= ' ' }
        val type = binding.etType.text.toString().trim { it <= ' ' }
        var splitProfit = binding.etSplitProfit.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(title)) {
            ToastUtils.showShort("请输入直播名称")
            return
        }
        // Title, intro, covers and pay type are compared as strings or ints; the vertical cover is
        // compared with pic_path, the field that fillFromLiveRoom loaded it from.
        var changed = !TextUtils.equals(title, liveRoom?.title)

        if (!TextUtils.equals(intro, liveRoom?.content)) {
            changed = true
        }

        if (TextUtils.isEmpty(horizontalIcon)) {
            ToastUtils.showShort("请设置横屏封面")
            return
        }
        if (!TextUtils.equals(horizontalIcon, liveRoom?.horizontal_icon)) {
            changed = true
        }

        if (TextUtils.isEmpty(verticalIcon)) {
            ToastUtils.showShort("请设置竖屏封面")
            return
        }
        if (!TextUtils.equals(verticalIcon, liveRoom?.pic_path)) {
            changed = true
        }

        if (payType != liveRoom?.pay_type) {
            changed = true
        }

        // An empty or switched-off profit becomes "0", and an empty stored benefit is set to "0"
        // on liveRoom itself. For example, a switch that is off and a stored benefit that is empty
        // both give 0f, so no change is seen.
        if (!binding.switchSplitProfit.isChecked || TextUtils.isEmpty(splitProfit)) {
            splitProfit = "0"
        }
        if (TextUtils.isEmpty(liveRoom?.benefit)) {
            liveRoom?.benefit = "0"
        }
        if (payType == 1) {
            if (TextUtils.isEmpty(type)) {
                ToastUtils.showShort("请输入直播收费金额")
                return
            }
            // Prices compare as floats, so typing 9.90 against a stored 9.9 counts as unchanged;
            // text that is not a number gives null and so differs from the stored price.
            if (type.toFloatOrNull() != liveRoom?.price || splitProfit.toFloatOrNull() != liveRoom?.benefit?.toFloat()) {
                changed = true
            }
        }
        if (payType == 2) {
            if (TextUtils.isEmpty(type)) {
                ToastUtils.showShort("请输入直播密码")
                return
            }
            if (!TextUtils.equals(type, liveRoom?.code)) {
                changed = true
            }
        }

        // 参数有变化时才请求接口
        if (!changed) {
            ensurePermissionsThenStart()
            return
        }

        val params = HashMap<String, String>()
        // Both ids come from the original room because update mode hides the merchant chooser.
        params["live_id"] = liveRoom!!.id
        params["wid"] = liveRoom!!.wid
        params["title"] = title
        params["content"] = intro
        params["icon"] = verticalIcon ?: ""
        params["horizontal_icon"] = horizontalIcon ?: ""
        params["pay_type"] = payType.toString()
        if (payType == 1) {
            params["price"] = type
            params["benefit"] = splitProfit
        }
        if (payType == 2) {
            params["code"] = type
        }

        HttpManager.getInstance().create(Api::class.java)
            .updateLiveClassBatch(params)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                override fun onSuccess(result: BaseResult) {
                    // A successful save continues exactly like the unchanged case, through the
                    // permission check to the pusher.
                    ensurePermissionsThenStart()
                }
            })

    }

    /**
     * Both buttons set repayType and then call updateLiveRoom, whose change check decides whether
     * to send anything. updateLiveRoom never opens this dialog itself, so the two do not loop.
     */
    private fun showFreeWatchDialog() {
        val dialog = ConfirmDialog(this).apply {
            title("重新收费")
            message("上一场直播共有${liveTypes?.pay_num}位观众付费，本场直播是否对其免费观看？")
        }

        val clickListener = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 免费观看
                repayType = 0
                dialog.dismiss()
            } else {
                // 重新收费
                repayType = 1
            }
            updateLiveRoom()
        }

        dialog.run {
            positiveButton("免费观看", clickListener)
            negativeButton("重新收费", clickListener)
            show()
        }
    }

    private fun fillFromLiveRoom() {
        // Uses the same LiveInfo key as open. If the extra is absent, liveRoom stays null and the
        // form stays empty.
        liveRoom = intent.getParcelableExtra("LiveInfo")

        liveRoom?.run {
            // The merchant is fixed for an existing room, so its chooser is hidden and the button
            // leads on to the beauty preview.
            binding.llSelectMerchant.visibility = View.GONE
            binding.tvCreateLive.text = "下一步，美颜预览"

            binding.etTitle.setText(title)
            binding.etIntro.setText(content)

            horizontalIcon = horizontal_icon
            if (!TextUtils.isEmpty(horizontalIcon)) {
                Glide.with(this@CreateLiveRoomActivity)
                    .load(horizontalIcon)
                    .transform(RoundedCorners(DimenUtils.dp2px(4)))
                    .into(binding.ivCoverH)
            }

            verticalIcon = pic_path
            if (!TextUtils.isEmpty(verticalIcon)) {
                Glide.with(this@CreateLiveRoomActivity)
                    .load(verticalIcon)
                    .transform(RoundedCorners(DimenUtils.dp2px(4)))
                    .into(binding.ivCoverV)
            }

            payType = pay_type
            var typeValue: String? = ""
            if (payType == 1) { // 付费直播间
                // A price of 0 leaves the field empty instead of showing 0.0.
                if (price != 0.0f) {
                    typeValue = price.toString()
                }
                if (!TextUtils.isEmpty(benefit)) {
                    // The profit switch turns on only for a non-zero stored benefit: "10" turns it
                    // on with 10 in the field, while "0" leaves it off.
                    if ((benefit?.toFloat() ?: 0.0f) != 0.0f) {
                        binding.switchSplitProfit.isChecked = true
                        binding.etSplitProfit.setText(benefit)
                    }
                }
            } else if (payType == 2) { // 加密直播间
                typeValue = code
            }
            // Sets the views for the loaded pay type and puts the price or the code into etType.
            applyPayTypeUi(typeValue)
        }
    }

    /**
     * With both permissions held, the pusher starts at once. Otherwise a dialog explains the need
     * and then requests them under 13000, whose full grant calls startLivePusher.
     */
    private fun ensurePermissionsThenStart() {
        // 判断摄像头和麦克风权限
        if (EasyPermissions.hasPermissions(this, *cameraPermissions)) {
            startLivePusher()
        } else {
            val dialog = ConfirmDialog(this).title("提示")
            dialog.message("使用直播需要获取 “相机” 和 “麦克风” 权限")
            dialog.positiveButton("确定", DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                EasyPermissions.requestPermissions(this, "", 13000, *cameraPermissions)
            }).negativeButton("取消", null).show()
        }
    }

    private fun startLivePusher() {
        val bundle = Bundle()
        // The pusher gets the room under LiveInfo and the repay choice under RepayType, which is
        // -1 if no dialog was shown. This screen then finishes, so Back does not return to the
        // form.
        bundle.putParcelable("LiveInfo", liveRoom)
        bundle.putInt("RepayType", repayType)
        ActivityUtils.startActivity(bundle, this, LivePusherActivity::class.java)
        finish()
    }

    private fun initClickListeners() {
        // Method references send every view to onClick, so the repeat-click guard and keyboard
        // hiding apply to all of them.
        binding.ivCoverH.setOnClickListener(this::onClick)
        binding.llSelectMerchant.setOnClickListener(this::onClick)
        binding.ivCoverV.setOnClickListener(this::onClick)
        binding.tvCreateLive.setOnClickListener(this::onClick)
        binding.tvType.setOnClickListener(this::onClick)
    }

    /**
     * Sets the hint, length limit and input type per pay type: a price of up to 5 decimal
     * characters, or a password of up to 10 text characters. Free hides the field and the profit
     * rows. Finally it writes text into etType, so callers pass an empty string to clear it or a
     * loaded value to show it.
     */
    private fun applyPayTypeUi(text: String?) {
        if (payType == 0) { // 免费直播间
            binding.tvType.text = "免费直播"
            binding.viewType.visibility = View.GONE
            binding.viewSplitProfit.visibility = View.GONE
            binding.viewEditProfit.visibility = View.GONE
            binding.tvSplitProfitTip.visibility = View.GONE
        } else if (payType == 1) { // 付费直播间
            binding.tvType.text = "付费直播"
            binding.etType.hint = "请输入收费金额"
            binding.etType.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
            binding.etType.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            binding.tvTypeTitle.text = "设置价格"
            binding.viewType.visibility = View.VISIBLE
            binding.viewSplitProfit.visibility = View.VISIBLE
            // The profit input reappears only if the switch is already on, matching the rule in
            // splitProfitListener.
            if (binding.switchSplitProfit.isChecked) {
                binding.viewEditProfit.visibility = View.VISIBLE
                binding.tvSplitProfitTip.visibility = View.VISIBLE
            }
        } else if (payType == 2) { // 加密直播间
            binding.tvType.text = "加密直播"
            binding.etType.hint = "请输入密码"
            binding.etType.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
            binding.etType.inputType = InputType.TYPE_CLASS_TEXT
            binding.tvTypeTitle.text = "设置密码"
            binding.viewType.visibility = View.VISIBLE
            binding.viewSplitProfit.visibility = View.GONE
            binding.viewEditProfit.visibility = View.GONE
            binding.tvSplitProfitTip.visibility = View.GONE
        }
        binding.etType.setText(text)
    }
}
