package com.rensatro.tklive.activity.plugin

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.JsonObject
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.plugin.BaseActivityPlugin
import com.rensatro.tklive.activity.pusher.LiveComponents
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.BottomActionSheet
import com.rensatro.tklive.dialog.ConfirmDialog
import com.rensatro.tklive.dialog.LivePkTipDialog
import com.rensatro.tklive.dialog.PkGoOnDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.Anchor
import com.rensatro.tklive.model.ChatMsg
import com.rensatro.tklive.model.CommonResult
import com.rensatro.tklive.model.ListModel
import io.reactivex.Observable

/**
 * Anchor PK: invites another live anchor; an invitation from one (message 60) is accepted by
 * inviting back, and the server then starts the PK (62) and later ends it (63). At the end
 * PkGoOnDialog offers another round with the same anchor. The co-host MeetingPlugin works the same
 * way with its own request and messages.
 */
open class LivePkPlugin(protected val host: LiveComponents) : BaseActivityPlugin() {
    protected open val title = "PK"
    protected open val inviteType = 60
    protected open val startType = 62
    protected open val endType = 63
    protected open val rulesItem: String? = "PK规则"
    protected val api: Api = HttpManager.getInstance().create(Api::class.java)
    private var neverReceive = false
    /** The room of the anchor in the PK running now, or last run. */
    private var opponentId: String? = null
    private var goOnDialog: PkGoOnDialog? = null

    /** True when the anchor refuses invitations: they are then dropped unseen. */
    fun setNeverReceive(neverReceive: Boolean) {
        this.neverReceive = neverReceive
    }

    protected open fun request(anchorId: String): Observable<CommonResult> =
        api.invitePk(LiveDataHolder.liveId, LiveDataHolder.wid, anchorId)

    /** The live anchors to invite; the PK list ends with its rules. */
    fun showPkDialog() {
        val params = LiveDataHolder.commonParams()
        params["offset"] = "0"
        api.getAnchorList(params)
            .compose(HttpManager.applySchedulers())
            .subscribe(object : ToastResultCallback<ListModel<Anchor>>() {
                override fun onSuccess(data: ListModel<Anchor>) {
                    val anchors = data.list.filter { it.live_status == 1 }
                    if (anchors.isEmpty()) {
                        ToastUtils.showShort("暂无正在直播的主播")
                        return
                    }
                    val items = anchors.map { it.name ?: "" } + listOfNotNull(rulesItem)
                    BottomActionSheet.Builder()
                        .setItems(*items.toTypedArray())
                        .setOnItemClickListener { sheet, position ->
                            sheet.dismiss()
                            if (position in anchors.indices) {
                                invite(anchors[position].id)
                            } else if (position >= 0) {
                                LivePkTipDialog().show(mActivity.supportFragmentManager, "LivePkTipDialog")
                            }
                        }
                        .build().show(mActivity.supportFragmentManager)
                }
            })
    }

    private fun invite(anchorId: String) {
        request(anchorId)
            .compose(HttpManager.applySchedulers())
            .subscribe(object : ToastResultCallback<CommonResult>() {
                override fun onSuccess(data: CommonResult) {
                    ToastUtils.showShort("已发出${title}邀请，等待对方接受")
                }
            })
    }

    fun handleMessage(chatMsg: ChatMsg) {
        val type = chatMsg.msg.type
        if (type != inviteType && type != startType && type != endType) {
            return
        }
        val roomId = GsonUtils.fromJson(chatMsg.msg.content, JsonObject::class.java).get("video_id").asString
        when (type) {
            inviteType -> if (!neverReceive) {
                ConfirmDialog(mActivity).title("${title}邀请")
                    .message("${chatMsg.name}邀请你进行$title")
                    .positiveButton("接受") { dialog, _ ->
                        dialog.dismiss()
                        invite(roomId)
                    }
                    .negativeButton("拒绝", null)
                    .show()
            }
            startType -> {
                opponentId = roomId
                onStarted()
            }
            else -> onEnded()
        }
    }

    protected open fun onStarted() {
        LiveDataHolder.IN_PK = true
        ToastUtils.showShort("PK开始")
    }

    /** The round is over: 1 invites the same anchor again, 0 ends the PK. */
    protected open fun onEnded() {
        LiveDataHolder.IN_PK = false
        val dialog = PkGoOnDialog()
        dialog.setOnBtnClickListener { which, d ->
            d.dismiss()
            if (which == 1) invite(opponentId!!) else stopPk()
        }
        goOnDialog = dialog
        dialog.show(mActivity.supportFragmentManager, "PkGoOnDialog")
    }

    fun stopPk() {
        LiveDataHolder.IN_PK = false
        opponentId = null
        goOnDialog?.dismissAllowingStateLoss()
        goOnDialog = null
    }
}
