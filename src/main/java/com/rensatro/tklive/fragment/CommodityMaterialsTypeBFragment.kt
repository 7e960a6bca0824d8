/*
 * Shows a commodity's materials and handles two buttons on each item. The download button saves
 * all of the item's pictures through one shared ImageSaver while a loading dialog is shown. The
 * copy button puts the item's text on the clipboard. During a save, the callback keeps the latest
 * saved count and target folder, and uses them to report full, partial or no success. Pressing
 * back during a save asks whether to cancel; confirming disposes the saver. The saver is also
 * disposed when the view is destroyed.
 */
package com.rensatro.tklive.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.dialog.LoadingDialog
import com.rensatro.tklive.model.CommodityMaterial
import com.rensatro.tklive.model.UserMaterial
import com.rensatro.tklive.util.ImageSaver
import com.blankj.utilcode.util.ToastUtils
import com.wxbocai.live.R
import java.io.File

class CommodityMaterialsTypeBFragment : AbsCommodityMaterialsFragment() {
    /**
     * Created on first use and reused for every download in this fragment, so disposing it (on
     * cancel or in onDestroyView) stops whichever save is running.
     */
    private val materialsDownloader by lazy { ImageSaver() }

    /**
     * Lazy because requireContext only works once the fragment is attached; the first download
     * creates it.
     */
    private val loadingDialog by lazy { LoadingDialog(requireContext(), false) }

    // 保存中按返回键时，询问是否取消保存
    private val keyListener = DialogInterface.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && loadingDialog.isShowing) {
            val confirmDialog = ConfirmDialog(requireContext())
            confirmDialog.setMessage("是否要取消保存")
            confirmDialog.setPositiveButton("是", { dialog, _ ->
                    dialog.dismiss()
                    materialsDownloader.dispose()
                    // A disposed save calls back no more, so the loading dialog is closed here.
                    loadingDialog.dismiss()
                })
                .setNegativeButton("否", null)
                .show()
            // Returning true consumes the back key, so it does not reach the loading dialog while
            // the confirm dialog is up; any other key returns false and is handled normally.
            return@OnKeyListener true
        }

        false
    }

    companion object Factory {
        /**
         * Packs the arguments into a Bundle under fixed keys, so any code that reads them must use
         * the same key strings; userId may be null and is stored as given.
         */
        fun newInstance(
            type: UserMaterial.Label,
            wid: String,
            unid: String,
            userId: String? = "",
            editable: Boolean = false,
            isUserHome: Boolean = false
        ): CommodityMaterialsTypeBFragment {
            val fragment = CommodityMaterialsTypeBFragment()
            val args = Bundle()
            args.putParcelable("type", type)
            args.putString("wid", wid)
            args.putString("unid", unid)
            args.putString("userId", userId)
            args.putBoolean("editable", editable)
            args.putBoolean("isUserHome", isUserHome)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onChildClick(item: CommodityMaterial, view: View) {
        if (view.id == R.id.btnDownload) {
            // Attached before each save, so pressing back during that save goes through
            // keyListener.
            loadingDialog.setOnKeyListener(keyListener)
            // The total number of pictures for this item, compared in onError to tell a partial
            // save from a complete one.
            val count = item.pictures.size
            materialsDownloader.saveImages(requireContext(), item.pictures, object : ImageSaver.SaveCallback{
                // Each click creates a new callback object, so the tally and folder start fresh
                // for every download.
                private var saveCount = 0

                private var savePath = ""

                override fun onStart() {
                    loadingDialog.setMessage("保存中")
                    loadingDialog.show()
                }

                override fun onError() {
                    loadingDialog.dismiss()

                    // With 5 pictures: 0 saved shows a failure toast, 3 saved shows a partial
                    // toast with the folder, and 5 saved shows no toast here.
                    if (saveCount == 0) {
                        ToastUtils.showShort("保存失败")
                    } else if (saveCount < count) {
                        ToastUtils.showShort("已保存${saveCount}张到目录：${savePath}")
                    }
                }

                override fun onFinish() {
                    loadingDialog.dismiss()
                    ToastUtils.showShort("图片已保存到：${savePath}")
                }

                override fun onItemSaved(
                    imageUrl: String,
                    filePath: String,
                    uri: Uri,
                    count: Int
                ) {
                    // The reported count replaces the tally instead of adding to it; inside this
                    // method, count is the parameter, not the item's picture total.
                    saveCount = count
                    // Keeps only the folder of the saved file, or "" if the path has no parent,
                    // for use in the toasts.
                    savePath = File(filePath).parent ?: ""
                }

            })
        } else if (view.id == R.id.btnCopyText) {
            val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData  = ClipData.newPlainText("Label", item.content)
            clipboardManager.setPrimaryClip(clipData)
            ToastUtils.showShort("文案复制成功")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a running save so that it does not outlive the view whose dialog it drives.
        materialsDownloader.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns off the adapter's empty view for this list.
        adapter.isUseEmpty = false
    }
}
