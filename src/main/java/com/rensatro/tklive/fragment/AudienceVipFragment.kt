/*
 * Shows a paged list of VIP members for the current live session, below a header whose button
 * opens a web page at a URL taken from the responses. onCreate subscribes to follow-state events
 * and fills the shared query map. Each new view builds an adapter with the header, resets the
 * offset and loads the first page, and later pages come from the adapter's load-more callback.
 * Every successful response stores its URL, and a non-empty one also stores its offset. Tapping an
 * item opens a user dialog and remembers that user, so a later follow-change event can refresh the
 * user's row.
 */
package com.rensatro.tklive.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.web.CommonWebActivity
import com.rensatro.tklive.adapter.AudienceAdapter
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.dialog.UserInfoDialog
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.ListModel
import com.rensatro.tklive.model.UserInfo
import com.rensatro.tklive.util.AppUtils
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R

class AudienceVipFragment : BaseFragment(), EventSubscriber {

    private lateinit var mAdapter: AudienceAdapter
    /**
     * Parameters for every VIP request; after onCreate only "offset" changes, in onViewCreated and
     * from each non-empty response.
     */
    private val queryParams = HashMap<String, String?>()
    /**
     * The user last tapped in the list; it stays set after the dialog closes and is what onEvent
     * compares against.
     */
    private var selectedUser: UserInfo? = null
    /**
     * Set from every successful response, empty ones included; the header button does nothing
     * while it is null or empty.
     */
    private var url: String? = null

    /**
     * Runs when the load-more module asks for more; false leaves out the first-load transformer.
     */
    private val loadMoreListener = OnLoadMoreListener { fetchVipList(false) }

    /**
     * The item is stored before the dialog opens, so a later follow event can be matched to it by
     * id.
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
                // Updates only for the same id with a different follow flag; for example, selected
                // user 7 shown as unfollowed, plus an event that 7 is now followed, gives a
                // redraw, while an event for 8 is ignored.
                if (newUserInfo.id == oldUserInfo.id && newUserInfo.is_focus() != oldUserInfo.is_focus()) {
                    oldUserInfo.set_focus(newUserInfo.is_focus())
                    // The lookup depends on UserInfo equality; with no equal entry (for example
                    // after a reload), only the stored object changes.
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
        // Subscribed once per fragment instance in onCreate, not once per view.
        val eventRegistration = EventBus.with(AppConstants.EVENT_FOCUS_CHANGED)
        eventRegistration.bindLifecycle(this)
        eventRegistration.subscribe(this)
        // Built once per fragment instance. Offset starts at "0" with pages of 10, again for each
        // new view, and then follows each response.
        queryParams["live_id"] = LiveDataHolder.LIVE_ID
        queryParams["wid"] = LiveDataHolder.WID
        queryParams["unid"] = LiveDataHolder.UNID
        queryParams["offset"] = "0"
        queryParams["size"] = "10"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A plain layout holding only the recycler view; no binding is kept, since nothing outside
        // the list is updated.
        return inflater.inflate(R.layout.layout_recycler_view, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        mAdapter = AudienceAdapter(true)
        // Keeps the header visible while the empty view is shown, so its button can still be
        // reached when there are no VIPs.
        mAdapter.headerWithEmptyEnable = true
        recyclerView.adapter = mAdapter
        mAdapter.loadMoreModule.setOnLoadMoreListener(this.loadMoreListener)
        // Because the adapter is new for each view, every view gets exactly one header.
        mAdapter.addHeaderView(createHeaderView())
        mAdapter.setOnItemChildClickListener(this.itemChildClickListener)
        // Paging restarts at "0", because the new adapter has no rows.
        queryParams["offset"] = "0"
        fetchVipList(true)
    }

    /**
     * Builds the empty placeholder; unlike the audience list it is not centered vertically, so the
     * title sits 70 dp from the top and the hint 12 dp below it.
     */
    private fun createVipEmptyView(): View {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val textView = TextView(context)
        textView.text = "暂无贵宾"
        textView.textSize = 17f
        textView.setTypeface(null, Typeface.BOLD)
        textView.setTextColor(Color.parseColor("#BFBFBF"))
        val textParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParam.gravity = Gravity.CENTER
        textParam.topMargin = DimenUtils.dp(70)
        linearLayout.addView(textView, textParam)

        val textView1 = TextView(context)
        textView1.text = "成为荣耀贵族，万众瞩目"
        textView1.textSize = 12f
        textView1.setTextColor(Color.parseColor("#BFBFBF"))
        // The copy keeps the centered gravity, and its 70 dp margin is replaced with 12 dp.
        val textParam1 = LinearLayout.LayoutParams(textParam)
        textParam1.topMargin = DimenUtils.dp(12)
        linearLayout.addView(textView1, textParam1)
        return linearLayout
    }

    private fun createHeaderView(): View {
        // Inflated without a parent; addHeaderView places it above the list rows.
        val view = LayoutInflater.from(context).inflate(R.layout.view_vip_header, null)
        // The background comes from AppUtils, using the yellow color resource and 4 dp converted
        // to a float pixel value.
        view.findViewById<View>(R.id.viewHeader).background =
            AppUtils.createRoundRectDrawable(
                ContextCompat.getColor(requireContext(), R.color.yellow),
                DimenUtils.dp(4).toFloat()
            )
        view.findViewById<View>(R.id.btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Before the first successful response, url is still null, so taps do nothing
                // until one arrives.
                if (TextUtils.isEmpty(url)) {
                    return
                }
                // Opens the stored url together with the session identifiers held in
                // LiveDataHolder.
                CommonWebActivity.launch(activity, url, LiveDataHolder.LIVE_ID, LiveDataHolder.WID,
                    LiveDataHolder.GROUP_ID, LiveDataHolder.UNID, false)
            }
        })
        return view
    }

    /**
     * Fetches one VIP page with the current queryParams; isFirst adds the first-load transformer,
     * and the request is bound to the lifecycle that BaseFragment provides.
     */
    private fun fetchVipList(isFirst: Boolean) {
        val apiService = HttpManager.getInstance().create(Api::class.java)
        var singleObs = apiService.getVipList(queryParams)
        if (isFirst) {
            singleObs = singleObs.compose(HttpManager.firstLoadTransformer())
        }
        singleObs.compose(HttpManager.defaultTransformer())
            .compose(getLifecycleProvider().bindToLifecycle())
            .subscribe(object : ToastResultCallback<ListModel<UserInfo>>() {
                override fun onResult(success: Boolean, result: ListModel<UserInfo>?, ex: Exception?) {
                    if (success) {
                        // Stored before the total check, so even an empty result updates the
                        // header button's target.
                        url = result!!.url
                        if (result.total == 0) {
                            mAdapter.setEmptyView(createVipEmptyView())
                        } else {
                            // A returned offset of 1 means the first page: a request with "0" that
                            // comes back with 1 replaces the rows, and a later response with 2
                            // appends.
                            if (result.offset == 1) {
                                mAdapter.setList(result.list)
                                // Turns load-more off when the first page does not fill the
                                // screen.
                                mAdapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                            } else {
                                mAdapter.addData(result.list)
                            }
                            if (result.hasMore) {
                                mAdapter.loadMoreModule.loadMoreComplete()
                            } else {
                                // false keeps the end-of-list footer visible.
                                mAdapter.loadMoreModule.loadMoreEnd(false)
                            }
                            // The next request sends this offset; failures leave it unchanged, so
                            // a retry asks for the same page.
                            queryParams["offset"] = result.offset.toString()
                        }
                    } else {
                        // Checks the data list itself, so the header row does not count; with no
                        // data rows the empty view is shown, otherwise the footer shows a failed
                        // load that can be retried.
                        if (mAdapter.data.isEmpty()) {
                            mAdapter.setEmptyView(createVipEmptyView())
                        } else {
                            mAdapter.loadMoreModule.loadMoreFail()
                        }
                    }
                }
            })
    }
}
