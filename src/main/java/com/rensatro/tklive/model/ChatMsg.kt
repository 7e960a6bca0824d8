package com.rensatro.tklive.model

import com.rensatro.tklive.util.PrefStore

/**
 * A room message (MQTT payload or barrage item). msg.type tells what it is; user "0" is the system.
 */
data class ChatMsg(
    var user_id: String = "",
    var name: String = "",
    val can_speak: Int = 1,
    val only_self: Boolean = false,
    val msg: Msg = Msg()
) {
    /** Sent by the logged-in user. */
    val isFromSelf: Boolean
        get() = user_id == PrefStore.getPref("user_id", "")

    data class Msg(
        var type: Int = 0,
        val sub_type: Int = 0,
        var content: String? = null,
        val popularity: String = "",
        val fansNum: String = "",
        val userCount: String = "",
        val online: String = "",
        val num: Int = 0,
        val list: String? = null,
        val total: Int = 0,
        val red_paper_num: Int = 0,
        val cancel: Boolean = false
    )

    companion object {
        @JvmStatic
        fun createMessage(userId: String, type: Int) = ChatMsg(userId, msg = Msg(type))
    }
}
