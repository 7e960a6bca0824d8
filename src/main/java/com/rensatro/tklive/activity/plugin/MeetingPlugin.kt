/*
 * A subclass that changes only configuration, the request and the two callbacks. Invitation flow
 * and message parsing stay in LivePkPlugin and apply here unchanged.
 */
package com.rensatro.tklive.activity.plugin

import com.blankj.utilcode.util.ToastUtils
import com.rensatro.tklive.activity.pusher.LiveComponents
import com.rensatro.tklive.common.LiveDataHolder

/**
 * Co-host meeting with another live anchor: LivePkPlugin's invitations through acc-apply, with
 * messages 61 (invitation), 64 (connected) and 65 (ended).
 */
class MeetingPlugin(host: LiveComponents) : LivePkPlugin(host) {
    override val title = "连线"
    override val inviteType = 61
    override val startType = 64
    override val endType = 65
    /**
     * Null leaves the rules entry out of the sheet, so every position in it is an anchor.
     */
    override val rulesItem: String? = null

    override fun request(anchorId: String) = api.applyAccompaniment(LiveDataHolder.liveId, LiveDataHolder.wid, anchorId)

    fun showMeetingDialog() = showPkDialog()

    /**
     * Unlike the PK start, LiveDataHolder.IN_PK is not touched here.
     */
    override fun onStarted() {
        ToastUtils.showShort("连线成功")
    }

    /**
     * Replaces the PK end handling, so no go-on dialog opens and the stored opponent is kept.
     */
    override fun onEnded() {
        ToastUtils.showShort("连线已结束")
    }
}
