/*
 * Loads the room's red-envelope kinds when the view is created and preselects the first, lets the
 * user switch kind from a bottom sheet, and posts the form through openRedPaper. The chosen kind
 * is kept in type and the loaded list in types. chooseType picks from types by sheet position, so
 * both lists must keep the same order. Nothing is sent while type is null, which is also the case
 * when the list of kinds comes back empty.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.ToastUtils
import com.landalin.xlib.http.HttpManager
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.ToolsDialogRedEnvelopeBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.BaseResult
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.RedEnvelopeType

/** Sends a red envelope to the room: its kind, amount in yuan, number of parts and wish. */
class RedEnvelopeConfigDialog : BaseBottomSheetDialogFragment() {
    private lateinit var binding: ToolsDialogRedEnvelopeBinding
    /**
     * Filled by getRedPaperTypes; empty until that reply arrives.
     */
    private var types: List<RedEnvelopeType> = emptyList()
    private var type: RedEnvelopeType? = null
    private val api = HttpManager.getInstance().create(Api::class.java)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = ToolsDialogRedEnvelopeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvType.setOnClickListener { chooseType() }
        binding.btnSend.setOnClickListener { send() }
        api.getRedPaperTypes(LiveDataHolder.commonParams())
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<RedEnvelopeType>>() {
                override fun onSuccess(data: ListModel<RedEnvelopeType>) {
                    types = data.list
                    // firstOrNull keeps an empty reply from throwing; the label then shows nothing
                    // and type stays null.
                    setType(types.firstOrNull())
                }
            })
    }

    private fun setType(type: RedEnvelopeType?) {
        this.type = type
        binding.tvType.text = type?.name
    }

    private fun chooseType() {
        BottomActionSheet.Builder()
            .setItems(*types.map { it.name ?: "" }.toTypedArray())
            .setOnItemClickListener { sheet, position ->
                if (position >= 0) setType(types[position])
                sheet.dismiss()
            }
            .build().show(childFragmentManager)
    }

    private fun send() {
        val amount = binding.etAmount.text.toString().trim()
        val num = binding.etNum.text.toString().trim()
        // Amount and count are checked only for being non-empty and are sent as the typed strings;
        // the title may be empty.
        if (type == null || TextUtils.isEmpty(amount) || TextUtils.isEmpty(num)) {
            ToastUtils.showShort("请填写红包金额和个数")
            return
        }
        val params = LiveDataHolder.commonParams()
        // The kind goes out as its numeric type field, not its name; amount "50" and num "10" are
        // sent beside it exactly as typed.
        params["type"] = type!!.type.toString()
        params["amount"] = amount
        params["num"] = num
        params["title"] = binding.etTitle.text.toString().trim()
        api.openRedPaper(params)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<BaseResult>() {
                override fun onSuccess(data: BaseResult) {
                    ToastUtils.showShort("红包已发出")
                    dismiss()
                }
            })
    }
}
