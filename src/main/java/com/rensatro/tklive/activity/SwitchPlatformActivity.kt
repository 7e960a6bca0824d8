/*
 * Lists the platforms the user can log in to and switches the login to the tapped one. onCreate
 * reads whether the screen was opened from login, marks the stored platform_id as selected in the
 * adapter and loads page 0. A tap calls switchLogin with the stored phone, unless the screen was
 * not opened from login and the tapped platform is already the stored one, in which case it just
 * closes. On success the login info is saved, the HTTP base URL is pointed at the returned api,
 * and HomeActivity starts in a fresh task.
 */
package com.rensatro.tklive.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.RecycleViewItemDivider
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.LoginInfo
import com.rensatro.tklive.model.Platform
import com.rensatro.tklive.util.PrefStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.toolbar.ToolbarConfig
import com.wxbocai.live.R

class SwitchPlatformActivity : BaseActivity() {
    /**
     * Set from the "isFromLogin" extra; when true every tap logs in, even on the platform already
     * stored.
     */
    private var fromLogin = false

    @SuppressLint("CheckResult")
    private fun loadPlatforms(page: Int) {
        HttpManager.getInstance()
                .create(Api::class.java)
                .getLoginPlatforms(page)
                .compose(HttpManager.applySchedulers())
                .compose(lifecycleProvider.bindToLifecycle())
                .subscribe(object : ToastErrorCallback<ListModel<Platform>>() {
                    override fun onSuccess(result: ListModel<Platform>) {
                        mAdapter.setList(result.list)
                    }
                })
    }

    private lateinit var mAdapter: PlatformAdapter
    private val itemClickListener = OnItemClickListener { adp, view, position ->
        val platform = adp.getItemOrNull(position) as Platform
        val phone = PrefStore.getPref("phone", "")
        if (fromLogin) {
            loginToPlatform(platform, phone)
        } else {
            // Outside the login flow, tapping the stored platform closes the screen without a
            // request; any other platform triggers a switch.
            if (TextUtils.equals(PrefStore.getPref("platform_id", ""), platform.platform_id)) {
                finish()
            } else {
                // switch platform
                loginToPlatform(platform, phone)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loginToPlatform(platform: Platform, phone: String?) {
        HttpManager.getInstance()
                .create(Api::class.java)
                .switchLogin(platform.platform_id, phone)
                .compose(HttpManager.applySchedulers())
                .compose(lifecycleProvider.bindToLifecycle())
                .subscribe(object : ToastErrorCallback<LoginInfo>() {
                    override fun onSuccess(result: LoginInfo) {
                        result.phone = PrefStore.getPref("phone", "")
                        result.platform_id = platform.platform_id
                        result.num = platform.num
                        result.title = platform.name
                        PrefStore.userStore.saveLoginInfo(result)
                        // A trailing slash is appended to the returned api before it becomes the
                        // base URL for every later request.
                        HttpManager.getInstance().setBaseUrl(result.api + "/")
                        val intent = Intent(this@SwitchPlatformActivity, HomeActivity::class.java)
                        // CLEAR_TASK with NEW_TASK drops every activity of the old session, so
                        // back cannot return to screens built for the previous platform.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromLogin = intent.getBooleanExtra("isFromLogin", false)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val divider = RecycleViewItemDivider(this, LinearLayoutManager.VERTICAL, 2, ContextCompat.getColor(this, R.color.split_line))
        divider.setMargins(DimenUtils.dp(15), DimenUtils.dp(15))
        recyclerView.addItemDecoration(divider)
        mAdapter = PlatformAdapter()
        recyclerView.adapter = mAdapter
        mAdapter.setSelectedPlatformId(PrefStore.getPref("platform_id", ""))
        mAdapter.setOnItemClickListener(itemClickListener)
        loadPlatforms(0)
    }

    override fun configToolbar(toolbarConfig: ToolbarConfig) {
        super.configToolbar(toolbarConfig)
        toolbarConfig.showToolbar = true
        toolbarConfig.showBackButton = true
        toolbarConfig.title = "选择直播平台"
    }

    override fun getLayoutId(): Int = R.layout.activity_common_list

    /**
     * selectedPlatformId is set once in onCreate, before data loads; TextUtils.equals shows the
     * selected tag on the row whose platform_id matches, and also when both are null.
     */
    private class PlatformAdapter : BaseQuickAdapter<Platform, BaseViewHolder>(R.layout.adapter_platform) {
        private var selectedPlatformId: String? = null
        override fun convert(holder: BaseViewHolder, item: Platform) {
            val context = holder.itemView.context
            holder.setText(R.id.tvName, item.name)
            holder.setText(R.id.tvLiveRoomCount, item.num.toString() + "个直播间")
            holder.setVisible(R.id.tvSelectedTag, TextUtils.equals(selectedPlatformId, item.platform_id))
            Glide.with(context)
                    .load(item.icon)
                    .placeholder(R.drawable.default_image)
                    .transform(CenterCrop(), RoundedCorners(DimenUtils.dp(4)))
                    .into(holder.getView<ImageView>(R.id.ivAvatar))
        }

        fun setSelectedPlatformId(selectedPlatformId: String?) {
            this.selectedPlatformId = selectedPlatformId
        }
    }
}
