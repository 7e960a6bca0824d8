/*
 * Shows the top information bar of a live room: the host avatar, follower and like counts, level,
 * VIP and online audience, fan group, rank buttons, a match entry, remaining traffic and network
 * speed. Data arrives two ways. The host pushes a LiveInit through bindLiveRoom, which fills most
 * views and wires their clicks, and public setters later update single parts. Meanwhile
 * onViewCreated starts a fan-group request and a repeating flux poll that write into shared
 * fields. One click handler sends each tapped view to a dialog, a web page or a toast. Because
 * binding and liveInit are lateinit, callers must wait until the view exists and bindLiveRoom has
 * run before using setters that read them.
 */
package com.rensatro.tklive.activity.pusher

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.rensatro.tklive.DimenUtils
import com.rensatro.tklive.activity.web.CommonWebActivity
import com.rensatro.tklive.common.LiveDataHolder
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.FragmentLiveViewTopInfoBinding
import com.rensatro.tklive.dialog.AudienceDialog
import com.rensatro.tklive.dialog.FansGroupDialog
import com.rensatro.tklive.dialog.GiftRankDialog
import com.rensatro.tklive.dialog.InvitationRankDialog
import com.rensatro.tklive.dialog.LiveMatchDialog
import com.rensatro.tklive.dialog.TaskDialog
import com.rensatro.tklive.fragment.BaseFragment
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastResultCallback
import com.rensatro.tklive.model.FansGroup
import com.rensatro.tklive.model.FluxInfo
import com.rensatro.tklive.model.LevInfo
import com.rensatro.tklive.model.LiveInit
import com.rensatro.tklive.model.LiveRoom
import com.rensatro.tklive.util.AppUtils
import com.rensatro.tklive.view.PileAvatarView
import com.landalin.xlib.http.HttpManager
import com.wxbocai.live.R
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class ChildViewTopInfoFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so every method that touches a view must run after that point.
     */
    private lateinit var binding: FragmentLiveViewTopInfoBinding

    /**
     * Stays null until loadFansGroup succeeds, and the fan-group icon only gets its click listener
     * at that moment.
     */
    private var fansGroup: FansGroup? = null

    /**
     * Set only by bindLiveRoom. setOnlineUsers and the match methods read it, so they need
     * bindLiveRoom to have run first.
     */
    private lateinit var liveInit: LiveInit

    /**
     * Readable from outside but written only by the flux poll, so it holds the latest poll result
     * or null before the first reply.
     */
    var fluxInfo: FluxInfo? = null
        private set

    private val clickHandler = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            // Matches the clicked view against the binding's views. Views not listed here fall
            // through with no action.
            when (v) {
                binding.ivBack -> requireActivity().onBackPressed()
                binding.ivFanGroupIcon -> {
                    val dialog = FansGroupDialog()
                    dialog.setFansGroup(fansGroup)
                    dialog.show(childFragmentManager, "javaClass")
                }
                // The VIP view and the online-users view open the same dialog type, and the flag
                // picks which audience it shows.
                binding.viewVIP -> showAudienceDialog(true)
                binding.viewUsers -> showAudienceDialog(false)
                binding.tvLev -> {
                    val dialog = TaskDialog()
                    dialog.show(childFragmentManager, "javaClass")
                }
                binding.tvGiftRank -> {
                    val dialog = GiftRankDialog.newInstance()
                    dialog.show(childFragmentManager, "javaClass")
                }
                binding.tvInvitationRank -> {
                    val dialog = InvitationRankDialog.newInstance()
                    dialog.show(childFragmentManager, "javaClass")
                }
                binding.tvFluxLeft -> {
                    ToastUtils.showShort("可在微信直播间功能菜单-充流量入口进行流量充值")
                }
                binding.tvLiveMatch -> {
                    openLiveMatch()
                }
            }
        }
    }

    /**
     * Integer division drops the remainder. For example, 9999 stays "9999", while 25000 and 29999
     * both become "2w+".
     */
    private fun formatCount(count: Int): String {
        return if (count < 10000) {
            count.toString()
        } else {
            "${count / 10000}w+"
        }
    }

    private fun initPileAvatars() {
        // Installs the avatar factory and loader. bindLiveInit calls this before setOnlineUsers,
        // so setAvatars always finds an adapter.
        binding.viewAvatars.setAdapter(object : PileAvatarView.Adapter {
            override fun createView(parent: ViewGroup): ImageView {
                return CircleImageView(requireContext())
            }

            override fun displayImage(view: View, url: String) {
                Glide.with(this@ChildViewTopInfoFragment)
                        .load(url)
                        .placeholder(R.mipmap.default_avatar)
                        .error(R.mipmap.default_avatar)
                        .into(view as ImageView)
            }
        })
    }

    private fun bindLiveInit() {
        // Only an error fallback is set here, unlike the other avatar loads, so nothing shows
        // while the image is loading.
        Glide.with(this).load(liveInit.head_url).error(R.mipmap.default_avatar).into(binding.ivAvatar)
        binding.tvAttentionCount.text = liveInit.fans_num
        binding.tvZanCount.text = liveInit.like_num
        binding.ivFanGroupIcon.background = AppUtils.createRoundRectDrawable(Color.WHITE, DimenUtils.dpToPx(12).toFloat())
        binding.ivFanGroupIcon.setImageResource(R.mipmap.icon_fans_badge1)
        binding.tvInvitationRank.visibility = View.VISIBLE
        // The gift rank entry is shown only when the room enables gifts. The invitation rank entry
        // is always shown.
        if (liveInit.live_gifts) {
            binding.tvGiftRank.visibility = View.VISIBLE
        } else {
            binding.tvGiftRank.visibility = View.GONE
        }
        // Each tappable view gets its listener here. The fan-group icon waits for its request, and
        // the flux label waits for its first poll.
        binding.viewVIP.setOnClickListener(clickHandler)
        binding.viewUsers.setOnClickListener(clickHandler)
        binding.tvLev.setOnClickListener(clickHandler)
        binding.tvGiftRank.setOnClickListener(clickHandler)
        binding.tvInvitationRank.setOnClickListener(clickHandler)
        binding.tvLiveMatch.setOnClickListener(clickHandler)
        initPileAvatars()
        setLevel(liveInit.lev)
        setVipUsers(liveInit.vip)
        setOnlineUsers(liveInit.online_user)
        bindLiveMatch()
    }

    private fun openLiveMatch() {
        // Destructures the match activity, keeping the id, URL and end time.
        val (_, activityId, _, activityUrl, endTime) = liveInit.activity
        // Multiplies endTime by 1000 before comparing it with server time. Once that point is
        // reached, the in-app match dialog opens under its class-name tag, which refreshLiveMatch
        // later looks up. Before then, the match page opens in the web activity.
        if (AppUtils.getServerTime() >= endTime * 1000) {
            LiveMatchDialog.newInstance(activityId, activityUrl)
                    .show(childFragmentManager, LiveMatchDialog::class.java.name)
        } else {
            // Marks the web page as open in shared state before launching it.
            LiveDataHolder.webOpened = true
            CommonWebActivity.launch(requireActivity(), activityUrl, LiveDataHolder.liveId, LiveDataHolder.anchorId, LiveDataHolder.roomId, LiveDataHolder.userId, false)
        }
    }

    private fun loadFansGroup() {
        // The reply is tied to the fragment's lifecycle through lifecycleProvider, so a late reply
        // does not land after teardown.
        HttpManager.getInstance().createApi(Api::class.java)
                .initFansGroup(LiveDataHolder.commonParams())
                .compose(HttpManager.applySchedulers())
                .compose(lifecycleProvider().bindToLifecycle())
                .subscribe(object : ToastResultCallback<FansGroup>() {
                    override fun onSuccess(result: FansGroup) {
                        fansGroup = result
                        binding.ivFanGroupIcon.setOnClickListener(clickHandler)
                    }
                })
    }

    private fun loadFluxInfo() {
        // The first tick fires at once and then every five minutes. flatMap sends a fresh flux
        // request on each tick, and the lifecycle binding ends the polling.
        Observable.interval(0L, 5L, TimeUnit.MINUTES)
                .flatMap(FluxPoller)
                .compose(HttpManager.applySchedulers())
                .compose(lifecycleProvider().bindToLifecycle())
                .subscribe(object : ToastResultCallback<FluxInfo>() {
                    override fun onSuccess(result: FluxInfo) {
                        fluxInfo = result
                        // With merchant flux the label is hidden. Otherwise the label shows the
                        // number and unit, becomes clickable, and follows
                        // LiveDataHolder.fluxHidden. Each poll applies this again, so a label
                        // hidden by showNetSpeedView can reappear on the next tick unless
                        // fluxHidden is set.
                        if (result.isUseMerchantFlux) {
                            binding.tvFluxLeft.visibility = View.GONE
                        } else {
                            binding.tvFluxLeft.text = String.format("流量%s%s", result.flux?.number, result.flux?.unit)
                            binding.tvFluxLeft.setOnClickListener(clickHandler)
                            binding.tvFluxLeft.visibility = if (LiveDataHolder.fluxHidden) View.GONE else View.VISIBLE
                        }
                    }
                })
    }

    /**
     * Ignores the tick value and builds the request anew, so commonParams is re-read on every
     * poll.
     */
    private object FluxPoller : Function<Long, ObservableSource<out FluxInfo>> {
        override fun apply(it: Long): ObservableSource<out FluxInfo> {
            return HttpManager.getInstance().createApi(Api::class.java).getAvailableFlux(LiveDataHolder.commonParams())
        }
    }

    private fun bindLiveMatch() {
        // With no activity the entry is hidden. A rank of 0 shows the generic title, and a rank
        // such as 3 puts that number into the label.
        if (liveInit.activity != null) {
            binding.tvLiveMatch.visibility = View.VISIBLE
            binding.tvLiveMatch.text = if (liveInit.activity.rank == 0) "主播争霸赛" else "争霸赛第${liveInit.activity.rank}名"
        } else {
            binding.tvLiveMatch.visibility = View.GONE
        }
    }

    private fun setItemBoxLayout(land: Boolean) {
        val viewItemBox: ViewGroup = binding.viewItemBox
        val lp = viewItemBox.layoutParams as ConstraintLayout.LayoutParams
        // In landscape the item box sits between viewUserInfo and viewVIP, centred vertically on
        // viewUserInfo. In portrait it spans the parent below viewUserInfo. Each branch clears the
        // other branch's constraints first, so the two layouts never combine.
        if (land) {
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.leftToRight = R.id.viewUserInfo
            lp.rightToLeft = R.id.viewVIP
            lp.topToTop = R.id.viewUserInfo
            lp.bottomToBottom = R.id.viewUserInfo
        } else {
            lp.leftToRight = ConstraintLayout.LayoutParams.UNSET
            lp.rightToLeft = ConstraintLayout.LayoutParams.UNSET
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            lp.topToBottom = R.id.viewUserInfo
        }
        // Assigning the params back is what makes the view apply the changed constraints.
        viewItemBox.layoutParams = lp
    }

    private fun showAudienceDialog(vip: Boolean) {
        val dialog = AudienceDialog()
        dialog.setVip(vip)
        dialog.show(childFragmentManager, "javaClass")
    }

    /**
     * Levels 1 to 4 get an icon. Any other level returns 0, which
     * setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
     */
    private fun getLevelIcon(level: Int): Int {
        return when (level) {
            1 -> R.mipmap.icon_lev_yb
            2 -> R.mipmap.icon_lev_jb
            3 -> R.mipmap.icon_lev_hb
            4 -> R.mipmap.icon_lev_wb
            else -> 0
        }
    }

    fun setOnlineUsers(users: LiveInit.DisplayUsers?) {
        if (users != null) {
            val list = ArrayList<String>()
            // A null thumbnail becomes an empty string, so the list keeps one entry per user.
            for (info in users.list) {
                list.add(info.thumb_pic ?: "")
            }
            binding.viewAvatars.setAvatars(list)
        }
        // Reads liveInit.popularity, so this needs bindLiveRoom first. The users view is shown
        // even when users is null.
        binding.tvPopularityValue.text = liveInit.popularity
        binding.viewUsers.visibility = View.VISIBLE
    }

    /**
     * Only liveInit is stored and bound. liveInfo is not read.
     */
    fun bindLiveRoom(liveInfo: LiveRoom, liveInit: LiveInit) {
        this.liveInit = liveInit
        bindLiveInit()
    }

    fun setLevel(info: LevInfo?) {
        if (info != null) {
            binding.tvLev.setCompoundDrawablesWithIntrinsicBounds(getLevelIcon(info.current.lev), 0, 0, 0)
            // Uses formatCount, so a star count of 123456 appears as "12w+".
            binding.tvLev.text = String.format(Locale.getDefault(), "• %s星光", formatCount(info.current.star))
            if (binding.tvLev.visibility != View.VISIBLE) {
                binding.tvLev.visibility = View.VISIBLE
            }
        }
    }

    fun setVipUsers(users: LiveInit.DisplayUsers?) {
        if (users != null) {
            binding.tvVIPCount.text = users.total.toString()
            // When total is above 0, the first list entry is read, so the list must then be
            // non-empty. That user's avatar gets a 2.5 dp padding. The widget image changes only
            // when LiveDataHolder knows that VIP level, and otherwise keeps its previous image.
            if (users.total > 0) {
                val padding = DimenUtils.dpToPxFloat(2.5f)
                binding.ivVIPAvatar.setPadding(padding, padding, padding, padding)
                val info = users.list[0]
                Glide.with(this).load(info.thumb_pic).placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).into(binding.ivVIPAvatar)
                val lev = LiveDataHolder.getVipLev(info.levInt)
                if (lev != null) {
                    Glide.with(this).load(lev.picture_widget).into(binding.ivVIPWidget)
                }
            } else {
                // Drops the padding and shows the default VIP avatar when nobody is present.
                binding.ivVIPAvatar.setPadding(0, 0, 0, 0)
                binding.ivVIPAvatar.setImageResource(R.mipmap.vip_default_avatar)
            }
            binding.viewVIP.visibility = View.VISIBLE
        }
    }

    /**
     * Swaps the flux label for the speed label. A later flux poll may show the flux label again.
     */
    fun showNetSpeedView() {
        binding.tvFluxLeft.visibility = View.GONE
        binding.tvNetSpeed.visibility = View.VISIBLE
    }

    fun setCounts(attention: String, popularity: String) {
        binding.tvAttentionCount.text = attention
        binding.tvPopularityValue.text = popularity
    }

    fun setGangTotal(gangTotal: Int) {
        // Does nothing until the fan-group request has returned.
        fansGroup?.gang_total = gangTotal
    }

    fun refreshLiveMatch() {
        bindLiveMatch()
        // Finds an open match dialog by the tag openLiveMatch gives it and refreshes it along with
        // the entry label.
        val dialog = childFragmentManager.findFragmentByTag(LiveMatchDialog::class.java.name)
        if (dialog != null) {
            (dialog as LiveMatchDialog).refresh()
        }
    }

    fun updateNetSpeed(videoBitrate: Int, audioBitrate: Int, netSpeed: Int) {
        // How far videoBitrate + audioBitrate runs above netSpeed picks the colour. Above 400 and
        // above 200 get the two warning colours, and anything else, including negative values, gets
        // the third.
        val diff = videoBitrate + audioBitrate - netSpeed
        val color = when {
            diff > 400 -> 0xFFFE1158
            diff > 200 -> 0xFFFF9900
            else -> 0xFF6DB247
        }
        // Dividing by 8 turns the bit rate into bytes. Example: a netSpeed of 16384 gives 2048,
        // which shows as "2.0MB/s", and a netSpeed of 800 gives 100, which shows as "100.0KB/s".
        val speed = netSpeed / 8f
        val speedText = if (speed > 1024) {
            String.format(Locale.getDefault(), "%.1fMB/s", speed / 1024)
        } else {
            String.format(Locale.getDefault(), "%.1fKB/s", speed)
        }
        // The colour literals are Long values. toInt keeps their low 32 bits, which are the ARGB
        // colour int.
        binding.tvNetSpeed.setTextColor(color.toInt())
        binding.tvNetSpeed.text = speedText
    }

    fun setLikeCount(count: String) {
        binding.tvZanCount.text = count
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientations other than landscape and portrait leave the layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setItemBoxLayout(true)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setItemBoxLayout(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentLiveViewTopInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the back button is wired here. The other listeners are set once data arrives.
        binding.ivBack.setOnClickListener(clickHandler)
        // Both requests start after the view exists, because their callbacks write into binding.
        loadFansGroup()
        loadFluxInfo()
    }
}
