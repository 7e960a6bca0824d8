/*
 * Loads the live room's members page by page over the event bus, lets the user replace or trim
 * that list, and posts the chosen ids back to the server. onCreate registers for LIVE_MEMBER_LIST
 * with a request config, then sends the first request using params. onEvent fills the adapter and
 * writes the returned offset back into params, so the next load-more send carries it.
 * showUserDialog swaps the rows for the dialog's selection, each row's cancel button removes that
 * row, and tvSave joins the remaining ids for setLiveMembers. LIVE_ID and WID from LiveDataHolder
 * feed every request and are saved and restored with the instance state.
 */
package com.rensatro.tklive.activity

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.ActivitySetAdministratorBinding
import com.rensatro.tklive.dialog.UserListDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserInfo
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.landalin.xlib.config.ActivityConfig
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.http.request.RequestConfig
import com.wxbocai.live.R

/**
 * Edits the admin list of the current live room. It receives LIVE_MEMBER_LIST events and saves the
 * list through setLiveMembers.
 */
class SetAdminActivity : BaseActivity(), EventSubscriber {
    private lateinit var mBinding: ActivitySetAdministratorBinding
    private lateinit var mAdapter: Adapter
    /**
     * One map shared by the first request and every load-more send. onEvent overwrites "offset"
     * after each successful page.
     */
    private val params: MutableMap<String, String> = HashMap<String, String>()
    /**
     * A fresh view is built on each call: two centred grey lines, a 19sp heading and a 12sp hint,
     * under 30dp of top padding.
     */
    private fun createEmptyView(): View {
        val linearLayout = LinearLayout(this)
        linearLayout.setPadding(0, DimenUtils.dpToPx(30), 0, 0)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var tvGreet = TextView(this)
        tvGreet.text = "还没有指定管理员"
        tvGreet.textSize = 19f
        tvGreet.setTextColor(Color.parseColor("#BFBFBF"))
        var params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        linearLayout.addView(tvGreet, params)
        tvGreet = TextView(this)
        tvGreet.text = "指定管理员，帮助您管理直播间"
        tvGreet.textSize = 12f
        tvGreet.setTextColor(Color.parseColor("#BFBFBF"))
        params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        linearLayout.addView(tvGreet, params)
        return linearLayout
    }

    // userIds is the comma-separated list of the chosen admins' ids
    private fun addAdmin(userIds: String) {
        // Live id and wid come from LiveDataHolder. AdminSetCallback toasts on success, and
        // bindToLifecycle drops the call when the activity's lifecycle ends.
        var api = HttpManager.getInstance().create(Api::class.java).setLiveMembers(
            LiveDataHolder.LIVE_ID,
            LiveDataHolder.WID,
            userIds
        )
        api = api.compose(
            HttpManager.commonTransformer()
        )
        api.compose(lifecycleProvider.bindToLifecycle())
            .subscribe(AdminSetCallback())
    }

    /**
     * The dialog opens with the current rows as its selection, and its result is passed to setList.
     */
    private fun showUserDialog() {
        val dialog: UserListDialog = UserListDialog.newInstance(
            LiveDataHolder.LIVE_ID,
            LiveDataHolder.WID
        )
        dialog.setOptions(true, true)
        dialog.setOnItemsSelectedListener(object : UserListDialog.OnItemsSelectedListener {
            override fun onItemsSelected(list: List<UserInfo>) {
                // The selection replaces every row, and loadMoreEnd(true) stops paging so later
                // server pages are not appended to the picked list.
                mAdapter.setList(list)
                mAdapter.loadMoreModule.loadMoreEnd(true)
            }
        })
        val list = mAdapter.data
        dialog.setSelectedUsers(list)
        dialog.show(
            getSupportFragmentManager(),
            "UserListDialog"
        )
    }

    /**
     * One handler serves both clickable views and tells them apart by identity (===) against the
     * binding's views. Any other view does nothing.
     */
    fun onClick(v: View) {
        if (v === mBinding.llSelectUser) {
            showUserDialog()
            return
        }
        if (v === mBinding.tvSave) {
            // Each id is given a leading comma, and then the first character is dropped. For
            // example, ids 5 and 9 build ",5,9", which becomes "5,9". With no rows, userIds stays
            // empty and an empty string is still sent.
            val builder = StringBuilder()
            for (user in mAdapter.data) {
                builder.append(",").append(user.id)
            }
            var userIds = ""
            if (builder.length != 0) {
                userIds = builder.substring(1, builder.length)
            }
            addAdmin(userIds)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores LIVE_ID and WID before they are read below into params and into the requests.
        LiveDataHolder.restoreState(savedInstanceState)
        val cmd: Int = AppConstants.LIVE_MEMBER_LIST
        // Registration for LIVE_MEMBER_LIST, with the live/live-member response parsed as
        // ListModel<UserInfo> and bound to this lifecycle. It is set up before the first send at
        // the end of onCreate.
        val registration = EventBus.register(cmd)
        registration.setRequest(RequestConfig("live/live-member", UserListTypeToken().type))
        registration.bindLifecycle(this)
        registration.subscribe(this)
        mBinding.llSelectUser.setOnClickListener(View.OnClickListener { view: View ->
            onClick(
                view
            )
        })
        mBinding.tvSave.setOnClickListener(View.OnClickListener { view: View ->
            onClick(
                view
            )
        })
        mBinding.recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = Adapter()
        mBinding.recyclerView.setAdapter(mAdapter)
        // Tapping a row's btnCancel removes that row locally; nothing goes to the server until
        // Save. Removing the last row brings back the empty view.
        mAdapter.setOnItemChildClickListener(
            OnItemChildClickListener { _, _, position ->
                this@SetAdminActivity.mAdapter.removeAt(position)
                if (this@SetAdminActivity.mAdapter.getItemCount() == 0) {
                    this@SetAdminActivity.mAdapter.setEmptyView(this@SetAdminActivity.createEmptyView())
                }
            })
        // Load more resends the same params map, whose offset the last successful onEvent updated.
        mAdapter.loadMoreModule.setOnLoadMoreListener { EventBus.obtain(AppConstants.LIVE_MEMBER_LIST).setParams(params).send() }
        // "offset" starts at "0" and "type" is fixed at "1". The map is filled after the listener
        // above is attached but before any send.
        params["offset"] = "0"
        params["live_id"] = LiveDataHolder.LIVE_ID
        params["wid"] = LiveDataHolder.WID
        params["type"] = "1"
        EventBus.obtain(cmd).setParams(params).send()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the restoreState call in onCreate recover LIVE_ID and WID when the activity is
        // recreated.
        LiveDataHolder.saveState(outState)
    }

    override fun getRootView(): View {
        return mBinding.root
    }

    /**
     * onCreate reads mBinding right after super.onCreate, so the binding must be inflated by then
     * or the lateinit access throws.
     */
    override fun initBinding() {
        mBinding = ActivitySetAdministratorBinding.inflate(layoutInflater)
    }

    /**
     * Each row shows an avatar and a name. btnCancel is registered as a child-click view so that
     * taps on it reach the listener set in onCreate.
     */
    class Adapter : BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.adapter_set_admin),
        LoadMoreModule {
        init {
            addChildClickViewIds(R.id.btnCancel)
        }

        override fun convert(@NonNull holder: BaseViewHolder, item: UserInfo) {
            val view = holder.itemView
            // default_avatar shows both while the image loads and when the load fails.
            Glide.with(view.getContext()).load(item.thumb_pic).placeholder(R.mipmap.default_avatar)
                .error(R.mipmap.default_avatar)
                .into(holder.getView<ImageView>(R.id.ivAvatar))
            holder.setText(R.id.tvName, item.name)
        }
    }

    override fun onEvent(event: EventMessage) {
        if (event.isEvent(AppConstants.LIVE_MEMBER_LIST)) {
            // The first block handles a successful response. The second shows the empty view or
            // calls loadMoreFail().
            DimenUtils.handleEvent(event, {
                // Looked up with the same ListModel<UserInfo> type that the request was parsed
                // with, then cast to it.
                val list =
                    event.findProcessedValue(ProcessedUserListTypeToken().type) as ListModel<UserInfo>
                // A total of 0 shows the empty view and returns before the offset in params
                // changes.
                if (list.total == 0) {
                    mAdapter.setEmptyView(createEmptyView())
                    return@handleEvent
                }
                // A returned offset of 1 marks the first page, which replaces all rows. Any other
                // offset appends.
                if (list.offset == 1) {
                    mAdapter.setList(list.list)
                } else {
                    mAdapter.addData(list.list)
                }
                if (list.hasMore) {
                    mAdapter.loadMoreModule.loadMoreComplete()
                } else {
                    mAdapter.loadMoreModule.loadMoreEnd(true)
                }
                // Stored as a string for the next load-more send. For example, a response with
                // offset 20 makes the next request carry "offset" = "20".
                params["offset"] = list.offset.toString()
            }) {
                // Failure with no rows shows the same empty view as an empty list. Otherwise the
                // rows stay and load more is marked failed.
                if (mAdapter.getItemCount() == 0) {
                    mAdapter.setEmptyView(createEmptyView())
                } else {
                    mAdapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun configure(config: ActivityConfig) {
        super.configure(config)
        config.showTitleBar = true
        config.showBackButton = true
        config.title = "管理员"
    }
}
