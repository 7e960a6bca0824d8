/*
 * Fetches one user's card through the app's EventBus rather than a direct Api call. A processor
 * for live/live-userInfo is registered on TAG, the params are posted on TAG, and the reply comes
 * back to onEvent, which stores it in user and redraws. Following goes through focusLiveClass with
 * the same params; on success the local flag is flipped and the change is broadcast. user stays
 * null until the card arrives, and the follow button does nothing until then.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.http.request.RequestConfig
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.databinding.DialogUserInfoBinding
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.model.CommonResult
import com.rensatro.tklive.model.UserInfo
import com.wxbocai.live.R

/**
 * A user's card with a follow button; a changed follow state is posted as EVENT_FOCUS_CHANGED
 * with the user.
 */
class UserInfoDialog : BaseBottomSheetDialogFragment(), EventSubscriber {

    companion object {
        private const val TAG = "HTTP_UserInfo"

        @JvmStatic
        fun show(id: String, fm: FragmentManager) {
            val dialog = UserInfoDialog()
            val args = Bundle()
            args.putString("id", id)
            dialog.arguments = args
            dialog.show(fm, "UserInfoDialog")
        }
    }

    private lateinit var mBinding: DialogUserInfoBinding
    private var user: UserInfo? = null

    /**
     * Built fresh for each request from the room globals and the "id" argument; a missing id is
     * sent as an empty user_id.
     */
    private fun params(): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["live_id"] = LiveDataHolder.liveId
        map["wid"] = LiveDataHolder.wid
        map["user_id"] = requireArguments().getString("id") ?: ""
        return map
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        mBinding = DialogUserInfoBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.tvFocus.setOnClickListener { user?.let { focus(it) } }
        EventBus.register(TAG).addProcessor(RequestConfig("live/live-userInfo", UserInfo::class.java))
            .bindLifecycle(viewLifecycleOwner).subscribe(this)
        EventBus.poster(TAG).setValues(params()).post()
    }

    override fun onEvent(event: EventMessage) {
        // Other events reaching this subscriber are ignored; only TAG replies update the card.
        if (event.isEvent(TAG)) {
            DimenUtils.handleEvent(event) {
                user = event.getData(UserInfo::class.java)
                showUser()
            }
        }
    }

    private fun showUser() {
        val info = user ?: return
        Glide.with(this).load(info.thumb_pic).placeholder(R.mipmap.default_avatar).circleCrop().into(mBinding.ivAvatar)
        mBinding.tvName.text = info.name
        // The button text follows is_focus: 已关注 when followed, 关注 otherwise.
        mBinding.tvFocus.text = if (info.is_focus()) "已关注" else "关注"
    }

    private fun focus(info: UserInfo) {
        HttpManager.getInstance().create(Api::class.java).focusLiveClass(params())
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<CommonResult>() {
                override fun onSuccess(result: CommonResult) {
                    // The same request is sent whether or not the user is followed. After success
                    // the flag is flipped locally, e.g. true becomes false and the button turns
                    // back to 关注, without refetching the card.
                    info.set_focus(!info.is_focus())
                    showUser()
                    // Subscribers elsewhere receive this same UserInfo object with its updated
                    // flag.
                    EventBus.poster(AppConstants.EVENT_FOCUS_CHANGED).setValues(info).post()
                }
            })
    }
}
