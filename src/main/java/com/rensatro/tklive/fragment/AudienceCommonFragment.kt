/*
 * Shows a paged list of the online audience for the current live session, with the signed-in
 * user's avatar, name, rank and contribution above it. onCreate subscribes to follow-state events
 * and fills the shared query map. Each new view resets the offset and loads the first page, and
 * the adapter's load-more callback asks for further pages with the same map. Every non-empty
 * response writes its offset back into the map, so the map carries the paging state from one
 * request to the next. Tapping an item opens a user dialog and remembers that user, so a later
 * follow-change event can refresh the user's row.
 */
package com.rensatro.tklive.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.adapter.AudienceAdapter
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.FragmentAudienceCommonBinding
import com.rensatro.tklive.dialog.UserInfoDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserInfo
import com.rensatro.tklive.util.PrefStore
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

class AudienceCommonFragment : BaseFragment(), EventSubscriber {
    private lateinit var mBinding: FragmentAudienceCommonBinding
    private lateinit var mAdapter: AudienceAdapter
    /**
     * Request parameters sent with every page fetch; after onCreate only "offset" is rewritten, by
     * onViewCreated and by non-empty responses.
     */
    private val queryParams = HashMap<String, String?>()
    /**
     * The user last tapped in the list; it stays set after the dialog closes, so later follow
     * events are still compared against it.
     */
    private var selectedUser: UserInfo? = null

    /**
     * Called by the adapter's load-more module; passing false leaves out the first-load
     * transformer.
     */
    private val loadMoreListener = OnLoadMoreListener {
        fetchAudience(false)
    }

    /**
     * The item is stored before the dialog opens, so onEvent can later match its id against
     * incoming follow changes.
     */
    private val itemChildClickListener = OnItemChildClickListener { adapter, _, position ->
        selectedUser = adapter.getItem(position) as UserInfo
        UserInfoDialog.show(selectedUser!!.id, childFragmentManager)
    }

    // Keeps the follow state of the user opened from the list in sync
    override fun onEvent(event: EventMessage) {
        if (event.isTag(AppConstants.EVENT_FOCUS_CHANGED)) {
            val newUserInfo = event.getData(UserInfo::class.java)
            val oldUserInfo = selectedUser
            if (oldUserInfo != null) {
                // Acts only when the ids match and the follow flag really differs; for example,
                // with user 7 selected and unfollowed, an event saying 7 is followed updates the
                // row, while an event for user 8 is ignored.
                if (newUserInfo.id == oldUserInfo.id && newUserInfo.is_focus() != oldUserInfo.is_focus()) {
                    oldUserInfo.set_focus(newUserInfo.is_focus())
                    // The lookup depends on UserInfo equality; when no entry in the list equals
                    // the selected user (for example after the list was reloaded), only the stored
                    // object's flag changes and no row is redrawn.
                    val index = mAdapter.data.indexOf(oldUserInfo)
                    if (index != -1) {
                        mAdapter.setData(index, oldUserInfo)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This subscription is made in onCreate rather than per view, so it follows the fragment
        // instance's lifecycle rather than the view's.
        val eventRegistration = EventBus.with(AppConstants.EVENT_FOCUS_CHANGED)
        eventRegistration.bindLifecycle(this)
        eventRegistration.subscribe(this)
        // Built once per fragment instance, not per view. Offset starts at "0" with pages of 10,
        // again for each new view, and then follows each response.
        queryParams["live_id"] = LiveDataHolder.LIVE_ID
        queryParams["wid"] = LiveDataHolder.WID
        queryParams["unid"] = LiveDataHolder.UNID
        queryParams["offset"] = "0"
        queryParams["size"] = "10"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept in a field because the request callback writes the header texts
        // through it.
        mBinding = FragmentAudienceCommonBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The avatar and name come from saved preferences; while the avatar loads, or if it fails
        // to load, the default image is shown, and the image is cropped to a circle.
        Glide.with(view).load(PrefStore.getPref("avatar", ""))
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar).circleCrop()
            .into(mBinding.ivAvatar)
        mBinding.tvName.text = PrefStore.getPref("name", "")
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        // A new adapter is made for each view, so a recreated view starts with an empty list.
        mAdapter = AudienceAdapter(false)
        recyclerView.adapter = mAdapter
        mAdapter.loadMoreModule.setOnLoadMoreListener(this.loadMoreListener)
        mAdapter.setOnItemChildClickListener(this.itemChildClickListener)
        // Paging is reset because the new adapter holds no rows; without this, a recreated view
        // would ask for data from the last stored offset.
        queryParams["offset"] = "0"
        fetchAudience(true)
    }

    /**
     * Builds the placeholder for an empty audience: a bold title and a smaller hint 12 dp below
     * it, both centered and in the same fixed color.
     */
    private fun createEmptyView(): View {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER
        linearLayout.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val textView = TextView(context)
        textView.text = "暂无观众"
        textView.textSize = 17f
        textView.setTypeface(null, Typeface.BOLD)
        textView.setTextColor(Color.parseColor("#BFBFBF"))
        val textParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParam.gravity = Gravity.CENTER
        linearLayout.addView(textView, textParam)

        val textView1 = TextView(context)
        textView1.text = "快去分享直播间增加人气"
        textView1.textSize = 12f
        textView1.setTextColor(Color.parseColor("#BFBFBF"))
        // This copies the title's params, keeping WRAP_CONTENT and centered gravity, and then
        // changes only the top margin.
        val textParam1 = LinearLayout.LayoutParams(textParam)
        textParam1.topMargin = SizeUtils.dp2px(12f)
        linearLayout.addView(textView1, textParam1)
        return linearLayout
    }

    /**
     * Fetches one page with the current queryParams and applies it to the header and the list;
     * isFirst adds the first-load transformer before the default transformer, and the request is
     * bound to the lifecycle that BaseFragment provides.
     */
    @SuppressLint("SetTextI18n")
    private fun fetchAudience(isFirst: Boolean) {
        val apiService = HttpManager.getInstance().create(Api::class.java)
        var singleObs = apiService.getOnlineUsers(queryParams)
        if (isFirst) {
            singleObs = singleObs.compose(HttpManager.firstLoadTransformer())
        }
        singleObs.compose(HttpManager.defaultTransformer())
            .compose(getLifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<UserInfo>>() {
                override fun onResult(success: Boolean, result: ListModel<UserInfo>?, ex: Exception?) {
                    if (success) {
                        // A rank of 0 is shown as a dash instead of a number.
                        mBinding.tvRank.text = if (result!!.rank == 0) {
                            "－"
                        } else {
                            result.rank.toString()
                        }
                        mBinding.tvValue.text = "已贡献" + result.amount
                        // A zero total only sets the empty view; the offset, the count text and
                        // the info view are left as they were.
                        if (result.total == 0) {
                            mAdapter.setEmptyView(createEmptyView())
                        } else {
                            mBinding.tvCount.text = "今日累计观众：" + result.total
                            mBinding.viewInfo.visibility = View.VISIBLE
                            // A returned offset of 1 counts as the first page: a request with
                            // offset "0" that comes back with 1 replaces the list; the next load
                            // then sends "1", and if 2 comes back those rows are appended.
                            if (result.offset == 1) {
                                mAdapter.setList(result.list)
                                // Turns load-more off when the first page does not fill the
                                // screen, so it does not fire at once.
                                mAdapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                            } else {
                                mAdapter.addData(result.list)
                            }
                            if (result.hasMore) {
                                mAdapter.loadMoreModule.loadMoreComplete()
                            } else {
                                // With false, the end-of-list footer stays visible instead of
                                // being hidden.
                                mAdapter.loadMoreModule.loadMoreEnd(false)
                            }
                            // Becomes the offset of the next request; failed and empty results
                            // never reach this line, so a retry sends the same offset again.
                            queryParams["offset"] = result.offset.toString()
                        }
                    } else {
                        // If there are no rows yet, a failure shows the empty view; otherwise the
                        // load-more footer switches to its failed state, from which the user can
                        // retry.
                        if (mAdapter.itemCount == 0) {
                            mAdapter.setEmptyView(createEmptyView())
                        } else {
                            mAdapter.loadMoreModule.loadMoreFail()
                        }
                    }
                }
            })
    }
}
