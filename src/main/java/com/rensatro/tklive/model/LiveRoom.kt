/*
 * Holds one live room's data, filled by Gson from JSON and passed between Android components as a
 * Parcelable. The SerializedName annotations accept either id or video_id, either rtmp_url or
 * stream_url, and map url onto streamUrl. writeToParcel writes every field in declaration order,
 * and the Parcel constructor reads them back in that same order. The two lists must stay aligned,
 * because adding, removing or reordering a field in one without the other shifts every later
 * value. Booleans travel as 1/0 ints, nested ShareInfo and StreamUrl objects as Parcelables, and
 * CREATOR lets Android rebuild instances through the Parcel constructor.
 */
package com.rensatro.tklive.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class LiveRoom(
        @SerializedName(value = "id", alternate = ["video_id"]) var id: String,
        var title: String?,
        var pic_path: String?,
        var start_time: Long = 0,
        var live_status: Int = 0,
        var group_name: String?,
        var status: String?,
        @SerializedName(value = "rtmp_url", alternate = ["stream_url"]) val rtmp_url: String?,

        var wid: String,
        var unid: String?,
        val horizontal_icon: String?,//连麦后封面(横屏)
        val pay_type: Int = 0, // 1：付费 0：不付费   2.密码
        val price: Float = 0f,
        val code: String?,
        val group_id: String,
        var is_trans: Boolean,
        var be_trans_live_name: String?,
        val merchant_name: String?,
        var has_notice: Boolean,
        val notice_edit: String?,
        val notice_create: String?,
        val statistic_url: String?,
        var benefit: String?,
        val order_top_url: String?,
        val paid_user_url: String?,
        val share_info: ShareInfo?,
        val share_notice: ShareInfo?,
        @SerializedName(value = "url") val streamUrl: StreamUrl?,
        val pc_play_obs: List<String>? = null,
        val pc_live_docs: String?, //pc文档地址（1、白板/2、文档） //老师上传的文档地址
        val push_device: Int,//推流模式 1-网页直播 2-pc直播(桌面直播) 3-手机直播
        val redpaper_show: Boolean,
        val content: String?) : Parcelable {

    companion object {
        /**
         * Values stored in pay_type; the field's inline comment gives 1 as paid, 0 as free and 2
         * as password.
         */
        const val Type_Free = 0
        const val Type_Payment = 1
        const val Type_Password = 2


        @JvmField
        val CREATOR: Parcelable.Creator<LiveRoom> = object : Parcelable.Creator<LiveRoom> {
            override fun createFromParcel(source: Parcel): LiveRoom {
                return LiveRoom(source)
            }

            // Returns an array of nulls of the requested size, which the framework then fills.
            override fun newArray(size: Int): Array<LiveRoom?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Arguments follow the primary constructor's parameter order, which matches writeToParcel's
     * write order; the three `!!` reads (id, wid, group_id) throw NullPointerException if the
     * value read back is null.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString(),
            source.readString(),
            source.readLong(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()!!,
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readFloat(),
            source.readString(),
            source.readString()!!,
            1 == source.readInt(),
            source.readString(),
            source.readString(),
            1 == source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readParcelable<ShareInfo>(ShareInfo::class.java.classLoader),
            source.readParcelable<ShareInfo>(ShareInfo::class.java.classLoader),
            source.readParcelable<StreamUrl>(StreamUrl::class.java.classLoader),
            source.createStringArrayList(),
            source.readString(),
            source.readInt(),
            1 == source.readInt(),
            source.readString())

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(title)
        writeString(pic_path)
        writeLong(start_time)
        writeInt(live_status)
        writeString(group_name)
        writeString(status)
        writeString(rtmp_url)
        writeString(wid)
        writeString(unid)
        writeString(horizontal_icon)
        writeInt(pay_type)
        writeFloat(price)
        writeString(code)
        writeString(group_id)
        writeInt((if (is_trans) 1 else 0))
        writeString(be_trans_live_name)
        writeString(merchant_name)
        writeInt((if (has_notice) 1 else 0))
        writeString(notice_edit)
        writeString(notice_create)
        writeString(statistic_url)
        writeString(benefit)
        writeString(order_top_url)
        writeString(paid_user_url)
        // A null ShareInfo or StreamUrl can be written here and reads back as null.
        writeParcelable(share_info, 0)
        writeParcelable(share_notice, 0)
        writeParcelable(streamUrl, 0)
        writeStringList(pc_play_obs)
        writeString(pc_live_docs)
        writeInt(push_device)
        writeInt((if (redpaper_show) 1 else 0))
        writeString(content)
    }
}
