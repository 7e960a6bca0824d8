/*
 * Hosts the web page for editing a live room's notice and links it to native UI. start passes the
 * LiveRoom as the "info" extra. onCreate reads it, copies its ids into the base web screen,
 * subscribes to commodity-selection events and loads the room's notice_edit page. The page
 * controls the toolbar's right button through setHeaderText and delSuccess, and tapping that
 * button asks the page to save. An updateLiveShop call parks its callback and opens the commodity
 * dialog, and onEvent later answers that callback with the selected item count.
 */
package com.rensatro.tklive.activity.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.CommodityManagerDialog
import com.rensatro.tklive.model.LiveRoom
import com.rensatro.tklive.model.SelectedCommodities
import com.blankj.utilcode.util.ToastUtils
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.toolbar.ToolbarConfig
import com.wxbocai.live.R

import org.json.JSONException
import org.json.JSONObject

/**
 * 编辑预告
 */
class EditNoticeActivity : CommonWebActivity(), EventSubscriber {

    private var liveRoom: LiveRoom? = null

    companion object {
        fun start(activity: Activity, liveRoom: LiveRoom?) {
            val intent = Intent(activity, EditNoticeActivity::class.java)
            intent.putExtra("info", liveRoom)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so any override that the base setup calls back into already
        // sees the room.
        liveRoom = intent.getParcelableExtra("info")
        super.onCreate(savedInstanceState)
        liveId = liveRoom?.id
        workId = liveRoom?.wid
        groupId = liveRoom?.group_id
        unionId = liveRoom?.unid
        // Made before the null check below, so onEvent is subscribed even when no room was passed.
        val registration = EventBus.with(AppConstants.EVENT_COMMODITIES_SELECTED)
        registration.bindLifecycle(this)
        registration.subscribe(this)
        // Hidden at start; only a setHeaderText call with a non-empty rightText shows it.
        toolbar.titleRightBtn
            .visibility = View.GONE
        // Without a room the page is never loaded and the screen stays open with only the toast.
        if (liveRoom == null) {
            ToastUtils.showShort("数据出错")
            return
        }
        // A null notice_edit loads an empty URL instead of failing. It is the page this screen
        // was opened with, so it gets the token as CommonWebActivity's URL does.
        url = liveRoom!!.notice_edit
        binding.webView.loadUrl(url ?: "")
    }

    /**
     * Not cleared after use, so every later selection event answers the same callback until
     * another updateLiveShop call replaces it or the activity is destroyed.
     */
    private var pendingCallback: CallBackFunction? = null

    override fun onDestroy() {
        super.onDestroy()
        pendingCallback = null
    }

    override fun registerUserInfoHandler(webView: BridgeWebView) {
        super.registerUserInfoHandler(webView)
        val shareHandler = ShareHandler()
        setShareHandler(shareHandler)
        webView.registerHandler("share", shareHandler)
        webView.registerHandler("delSuccess", delSuccessHandler)
        webView.registerHandler("updateLiveShop", updateLiveShopHandler)
        webView.registerHandler("setHeaderText", object : BridgeHandler {
            override fun handler(data: String?, callback: CallBackFunction?) {
                // Data such as {"rightText":"Save"} sets that text and shows the button; empty
                // data, a missing or empty rightText, or unparsable JSON all hide it.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        val obj = JSONObject(data)
                        val rightText = obj.optString("rightText")
                        if (TextUtils.isEmpty(rightText)) {
                            toolbar.titleRightBtn.visibility = View.GONE
                        } else {
                            (toolbar.titleRightBtn as TextView).text = rightText
                            toolbar.titleRightBtn.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        toolbar.titleRightBtn.visibility = View.GONE
                    }
                } else {
                    toolbar.titleRightBtn.visibility = View.GONE
                }
            }
        })


    }

    override fun isRefreshEnabled(): Boolean {
        return false
    }

    override fun onPageLoaded(view: WebView?, url: String?) {
        super.onPageLoaded(view, url)
    }

    override fun onPageStart(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStart(view, url, favicon)
    }


    /**
     * Runs after the page deletes the notice: marks the room as having no notice and hides the
     * save button, without answering the page's callback.
     */
    private val delSuccessHandler = BridgeHandler { _, _ ->
        liveRoom?.has_notice = false
        toolbar
            .titleRightBtn
            .visibility = View.GONE
    }

    /**
     * Null id and group_id are stored as empty strings; the page gets its answer only later, from
     * onEvent.
     */
    private val updateLiveShopHandler = BridgeHandler { _, callback ->
        pendingCallback = callback
        LiveDataHolder.liveId = liveRoom?.id ?: ""
        LiveDataHolder.workId = liveRoom?.wid
        LiveDataHolder.groupId = liveRoom?.group_id ?: ""
        LiveDataHolder.unionId = liveRoom?.unid
        with(CommodityManagerDialog.newInstance(0)) {
            setNoticeMode(true)
            show(supportFragmentManager, "CommodityManagerDialog")
        }
    }

    override fun onTitleRightBtnClick(v: View) {
        super.onTitleRightBtnClick(v)
        saveNotice()
    }

    private fun saveNotice() {
        // Sends empty data and ignores the page's reply.
        binding.webView.callHandler("saveNotice", "", EmptyCallback)
    }

    override fun onEvent(event: EventMessage) {
        if (event.matches(AppConstants.EVENT_COMMODITIES_SELECTED)) {
            // Sums the item lists of all entries, e.g. entries holding 3 and 2 commodities send
            // "5", and an empty list sends "0".
            val globalData: List<SelectedCommodities> = event.getValue(0)
            var currentNum = 0
            for (item in globalData) {
                currentNum += item.value.size
            }
            // Report the total number of selected commodities back to the page
            pendingCallback?.onCallBack(currentNum.toString())
        }
    }

    private object EmptyCallback : CallBackFunction {
        override fun onCallBack(data: String?) {
        }

    }

    /**
     * Visibility set here is overridden by onCreate and later by setHeaderText.
     */
    override fun applyConfig(config: ToolbarConfig) {
        super.applyConfig(config)
        config.showRightButton = true
        config.rightButtonText = getString(R.string.save)
        config.rightButtonTextColor = ContextCompat.getColor(this, R.color.primary)
    }


}
