/*
 * A process-wide singleton that holds the pushing room's ids and flags, which other screens read
 * and write directly. The four ids sit in @JvmField fields, and the alias properties read and
 * write those same fields. A write through any name is therefore seen under every other; e.g.
 * setting token changes groupId and roomId too. saveState and restoreState carry only the four ids
 * through a Bundle. clear empties the ids and BROADCAST_NAME, sets every flag to false except
 * isIntroEnabled, which goes back to true, and leaves liveInitList as it is.
 */
package com.rensatro.tklive.common

import android.os.Bundle
import com.rensatro.tklive.model.VipLev

/**
 * State of the live room being pushed, shared by the pusher screens. Where one value has several
 * names, one field holds it and the other names point at it.
 */
object LiveDataHolder {
    @JvmField var liveId: String = ""
    @JvmField var wid: String = ""
    @JvmField var groupId: String = ""
    /**
     * unid is the only nullable id.
     */
    @JvmField var unid: String? = ""

    var LIVE_ID: String get() = liveId; set(v) { liveId = v }
    var WID: String get() = wid; set(v) { wid = v }
    var GROUP_ID: String get() = groupId; set(v) { groupId = v }
    var UNID: String? get() = unid; set(v) { unid = v }
    /**
     * A nullable name over the non-null wid: assigning null stores an empty string, so workId =
     * null leaves wid as "".
     */
    var workId: String? get() = wid; set(v) { wid = v ?: "" }
    var anchorId: String get() = wid; set(v) { wid = v }
    var roomId: String get() = groupId; set(v) { groupId = v }
    var token: String get() = groupId; set(v) { groupId = v }
    var unionId: String? get() = unid; set(v) { unid = v }
    var userId: String? get() = unid; set(v) { unid = v }

    var isLiving = false
    /**
     * isLiveStarted and isLive both use isLiving. Likewise the three broadcast flags use
     * HAS_BROADCAST and the three names use BROADCAST_NAME.
     */
    var isLiveStarted: Boolean get() = isLiving; set(v) { isLiving = v }
    var isLive: Boolean get() = isLiving; set(v) { isLiving = v }
    var isScreenCapture = false
    var isScreenLive: Boolean get() = isScreenCapture; set(v) { isScreenCapture = v }
    @JvmField var HAS_BROADCAST = false
    var isTransLive: Boolean get() = HAS_BROADCAST; set(v) { HAS_BROADCAST = v }
    var isRebroadcasting: Boolean get() = HAS_BROADCAST; set(v) { HAS_BROADCAST = v }
    var isTransmitting: Boolean get() = HAS_BROADCAST; set(v) { HAS_BROADCAST = v }
    @JvmField var BROADCAST_NAME: String = ""
    var transLiveName: String? get() = BROADCAST_NAME; set(v) { BROADCAST_NAME = v ?: "" }
    var rebroadcastRoomName: String? get() = BROADCAST_NAME; set(v) { BROADCAST_NAME = v ?: "" }
    var anchor: String? get() = BROADCAST_NAME; set(v) { BROADCAST_NAME = v ?: "" }

    @JvmField var BROADCAST_LOCKED = false
    @JvmField var BROADCAST_HIDDEN = false
    @JvmField var BROADCAST_DISABLED = false
    @JvmField var IN_PK = false
    @JvmField var isDisconnected = false
    @JvmField var isInBackground = false
    var isTempLeave = false
    var keepPushing = false
    var isLandscape = false
    var isSysMain = false
    var liveTypeLocked = false
    var fluxHidden = false
    var leftAdDisabled = false
    var isAdHidden = false
    var isKeyboardBlocked = false
    var isWelcomeShown = false
    var isIntroEnabled = true
    var webOpened = false
    var broadcastSettingOpened = false

    /** The VIP levels of app/user/live-init. */
    @JvmField var liveInitList: List<VipLev>? = null

    /**
     * Returns the first level whose lev matches, or null when none matches or the list has not
     * been set.
     */
    fun getVipLev(lev: Int): VipLev? = liveInitList?.find { it.lev == lev }

    fun getVipLevel(lev: Int): VipLev? = getVipLev(lev)

    /** A new map of the room's ids, as most live requests send them. */
    @JvmStatic
    fun getCommonParams(): HashMap<String, String?> =
        hashMapOf("live_id" to liveId, "wid" to wid, "group_id" to groupId, "unid" to unid)

    /**
     * Gives the same new map as getCommonParams, so callers may add their own keys; the unid value
     * in it may be null.
     */
    fun commonParams(): HashMap<String, String?> = getCommonParams()

    @JvmStatic
    fun saveState(outState: Bundle) {
        // The ids are stored in the fixed order liveId, wid, groupId, unid, and restoreState reads
        // them back by index.
        outState.putStringArray("LiveDataHolder", arrayOf(liveId, wid, groupId, unid))
    }

    @JvmStatic
    fun restoreState(savedInstanceState: Bundle?) {
        // With no bundle or no saved array nothing changes; null entries become empty strings,
        // except unid, which stays null.
        val ids = savedInstanceState?.getStringArray("LiveDataHolder") ?: return
        liveId = ids[0] ?: ""
        wid = ids[1] ?: ""
        groupId = ids[2] ?: ""
        unid = ids[3]
    }

    fun clear() {
        liveId = ""; wid = ""; groupId = ""; unid = ""
        isLiving = false; isScreenCapture = false; HAS_BROADCAST = false; BROADCAST_NAME = ""
        BROADCAST_LOCKED = false; BROADCAST_HIDDEN = false; BROADCAST_DISABLED = false; IN_PK = false
        isDisconnected = false; isInBackground = false; isTempLeave = false; keepPushing = false
        isLandscape = false; isSysMain = false; liveTypeLocked = false; fluxHidden = false
        leftAdDisabled = false; isAdHidden = false; isKeyboardBlocked = false; isWelcomeShown = false
        isIntroEnabled = true; webOpened = false; broadcastSettingOpened = false
    }
}
