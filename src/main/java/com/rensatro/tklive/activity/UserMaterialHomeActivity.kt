/*
 * Shows a user's material home page: a header with avatar, name and one count per tab, plus a
 * tabbed pager of material lists. onCreate reads wid, unid and userId from the intent, subscribes
 * to three event-bus events and calls loadMaterial. A successful load stores the result in mData,
 * which the pager, tab titles, header counts, publish button and event handling all read
 * afterwards, so those paths need a finished load first. Each tab label yields one pager page,
 * chosen by its value, and one count view in tagLayout tagged with that value, which later events
 * update in place.
 */
package com.rensatro.tklive.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.rensatro.tklive.AppConstants
import com.rensatro.tklive.common.SafeClickListener
import com.rensatro.tklive.databinding.ActiviyUserMaterialHomeBinding
import com.rensatro.tklive.dialog.PublishMaterialMenuDialog
import com.rensatro.tklive.dp
import com.rensatro.tklive.fragment.AbsCommodityMaterialsFragment
import com.rensatro.tklive.fragment.CommodityMaterialsTypeAFragment
import com.rensatro.tklive.fragment.CommodityMaterialsTypeBFragment
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ToastErrorCallback
import com.rensatro.tklive.ifNotNull
import com.rensatro.tklive.model.CommodityMaterial
import com.rensatro.tklive.model.UserMaterial
import com.rensatro.tklive.util.AppUtils
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.landalin.xlib.eventbus.EventBus
import com.landalin.xlib.eventbus.EventMessage
import com.landalin.xlib.eventbus.EventSubscriber
import com.landalin.xlib.http.HttpManager
import com.landalin.xlib.toolbar.ToolbarConfig
import com.wxbocai.live.R

class UserMaterialHomeActivity : BaseActivity(), EventSubscriber {
    private lateinit var mBinding: ActiviyUserMaterialHomeBinding
    private lateinit var mData: UserMaterial
    /**
     * Defaults "0", "0" and "" stand when the intent lacks an extra; these values go to the Api
     * call, every page fragment and the publish dialog.
     */
    private var wid: String = "0"
    private var unid: String = "0"
    private var userId: String = ""
    /**
     * Opens the publish dialog with the ids and the whole tab list; it reads mData, so it only
     * works once loadMaterial has succeeded.
     */
    private val clickListener = object : SafeClickListener() {
        override fun onSafeClick(v: View) {
            if (v.id == R.id.btnPublish) {
                val dialog = PublishMaterialMenuDialog.newInstance(wid, unid, mData.tab)
                dialog.show(supportFragmentManager, dialog.javaClass.name)
            }
        }

    }

    /**
     * 根据与当前Tab的 num字段来决定是否显示发布按钮
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        // Only owners get the button toggled; position indexes mData.tab, the same list the
        // adapter pages follow. For example, a tab with num 0 hides the button and one with num 3
        // shows it.
        override fun onPageSelected(position: Int) {
            if (mData.own) {
                val num = mData.tab[position].num
                val show = num > 0
                setPublishButtonVisible(show)
            }
        }
    }

    private class MaterialPagerAdapter(
        activity: FragmentActivity,
        private val labels: List<UserMaterial.Label>,
        private val wid: String,
        private val unid: String,
        private val userId: String,
        private val own: Boolean
    ) : FragmentStateAdapter(activity) {
        /**
         * Label value 1 maps to the type A fragment and 2 to the type B fragment, both built with
         * the same ids, owner flag and a constant true.
         */
        private val fragmentFactories: Map<Int, (UserMaterial.Label) -> AbsCommodityMaterialsFragment> =
            mapOf(
                1 to { data: UserMaterial.Label ->
                    CommodityMaterialsTypeAFragment.newInstance(
                        data, wid, unid, userId, own, true
                    )
                },
                2 to { data: UserMaterial.Label ->
                    CommodityMaterialsTypeBFragment.newInstance(
                        data, wid, unid, userId, own, true
                    )
                },
            )

        override fun createFragment(position: Int): Fragment {
            val data = labels[position]
            val factoryMethod = fragmentFactories[data.value]
            return if (factoryMethod != null) {
                factoryMethod(data)
            } else {
                // Any other label value, say 3, throws when its page is first created.
                throw RuntimeException("Not set the tab ${data.value}")
            }
        }

        /**
         * One page for each label, so the pages, the tabs and createFragment's index all follow
         * the labels.
         */
        override fun getItemCount(): Int = labels.size
    }

    /**
     * textSize is in sp and startMargin in pixels, so callers convert dp first; color is a
     * resource id resolved through AppUtils.getColor.
     */
    private fun createLabelView(startMargin: Int, textSize: Float, color: Int): TextView {
        val tv = TextView(this)
        tv.setTextSize(textSize)
        tv.setTextColor(AppUtils.getColor(color))
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMarginStart(startMargin)
        tv.layoutParams = lp
        return tv
    }

    private fun loadMaterial() {
        HttpManager.getInstance().create(Api::class.java)
            .getMaterialHome(wid, unid, userId)
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ToastErrorCallback<UserMaterial>() {
                override fun onSuccess(result: UserMaterial) {
                    // mData is set before the two setup calls because the tab title lambda and the
                    // page callback they install read mData rather than the result.
                    mData = result
                    // The pager and its tab mediator come first so the tab layout already has tabs
                    // when populateHeaderViews reads selectedTabPosition.
                    setupViewPager(result)
                    populateHeaderViews(result)
                }
            })
    }

    private fun setPublishButtonVisible(visible: Boolean) {
        // Shown state is read from enabled, which is switched at once when an animation starts, so
        // a call during a running animation reverses it.
        val shown = mBinding.btnPublish.isEnabled
        if (shown == visible) {
            return
        }
        if (visible) {
            mBinding.btnPublish.isEnabled = true
            ViewCompat.animate(mBinding.btnPublish)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(400L)
                .start()
        } else {
            mBinding.btnPublish.isEnabled = false
            ViewCompat.animate(mBinding.btnPublish)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(400L)
                .start()
        }
    }

    private fun setupViewPager(material: UserMaterial) {
        val fragments = material.tab
        val own = material.own
        // The adapter copies the ids as they are now, so they must be read from the intent before
        // loading.
        mBinding.viewPager.adapter = MaterialPagerAdapter(this, fragments, wid, unid, userId, own)
        mBinding.viewPager.registerOnPageChangeCallback(pageChangeListener)
        // Tab titles come from the same list as the pages, so tab i and page i share a label.
        TabLayoutMediator(mBinding.tabLayout, mBinding.viewPager) { tab, position ->
            tab.text = mData.tab[position].label
        }.attach()
    }

    private fun populateHeaderViews(material: UserMaterial) {
        Glide.with(this)
            .load(material.logo)
            .placeholder(R.mipmap.default_avatar)
            .into(mBinding.ivAvatar)
        mBinding.tvName.text = material.name
        val labels = material.tab
        var index = 0
        for (label in labels) {
            val text = "${label.num}${label.unit}"
            var view: TextView
            // The first count sits flush at the start; each later count gets a 15dp gap from the
            // preceding label text.
            if (index == 0) {
                view = createLabelView(0, 13f, R.color.text_black)
            } else {
                view = createLabelView(15.dp(), 13f, R.color.text_black)
            }
            // The count text joins num and unit, so num 12 with unit "pcs" reads "12pcs".
            view.text = text
            // Tagging the count view with the label value lets onEvent find it; the gray label
            // text views carry no tag.
            view.tag = label.value

            val labelView = createLabelView(3.dp(), 12f, R.color.text_gray)
            labelView.text = label.label

            mBinding.tagLayout.addView(view)
            mBinding.tagLayout.addView(labelView)
            index++
        }
        if (material.own) {
            mBinding.btnPublish.visibility = View.VISIBLE
            // getOrNull covers a tab layout with no tabs, where the selected position is -1; that
            // null label counts as num 0 and the button starts hidden.
            val label = material.tab.getOrNull(mBinding.tabLayout.selectedTabPosition)
            if ((label?.num ?: 0) == 0) {
                // Hidden by scale rather than visibility, and disabled, so setPublishButtonVisible's
                // enabled check sees it as hidden and can grow it back.
                mBinding.btnPublish.scaleX = 0f
                mBinding.btnPublish.scaleY = 0f
                mBinding.btnPublish.isEnabled = false
            }
        }
    }

    override fun getRootView(): CoordinatorLayout {
        return mBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wid = intent.getStringExtra("wid") ?: "0"
        unid = intent.getStringExtra("unid") ?: "0"
        userId = intent.getStringExtra("userId") ?: ""

        // Toolbar stays transparent over the collapsing header
        mIToolbar.toolbar.setBackgroundColor(Color.TRANSPARENT)
        // Clicks on any view carrying this listener reach the btnPublish id check; onEvent's
        // performClick uses the same path.
        mBinding.btnPublish.setOnClickListener(clickListener)

        // All three events arrive in onEvent, which tells them apart by name.
        EventBus.with(AppConstants.EVENT_PUBLISH_TRIGGER).run {
            register(this@UserMaterialHomeActivity)
            bindLifecycle(this@UserMaterialHomeActivity)
        }
        EventBus.with(AppConstants.EVENT_COMMODITY_CHANGED).run {
            register(this@UserMaterialHomeActivity)
            bindLifecycle(this@UserMaterialHomeActivity)
        }
        EventBus.with(AppConstants.EVENT_COMMODITY_REMOVED).run {
            register(this@UserMaterialHomeActivity)
            bindLifecycle(this@UserMaterialHomeActivity)
        }

        // The load is asynchronous, so the header listener below is attached before any data
        // arrives; it only touches views.
        loadMaterial()
        // As the header collapses, the title bar fades in, toolbar tint darkens and the avatar fades out
        mBinding.appBarLayout.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout: AppBarLayout?, verticalOffset: Int ->
                val headerHeight = mBinding.collapsingToolbarLayout.height - mBinding.viewTitle.height
                // offset is the collapsed fraction: verticalOffset runs from 0 down to negative
                // values. With a header height of 400 and verticalOffset -100, offset is 0.25, the
                // title background alpha is 63 and part is 191.
                val offset = -verticalOffset * 1f / headerHeight
                val alphaPercent: Float = offset
                mBinding.viewTitle.setBackgroundColor(
                    ColorUtils.setAlphaComponent(
                        Color.WHITE,
                        (255 * alphaPercent).toInt()
                    )
                )
                // part falls from 255 when expanded to 0 when fully collapsed, so the back icon
                // and title go from white to black.
                val part: Int = (255 * (1 - offset)).toInt()
                val color: Int = Color.rgb(part, part, part)

                val toolbar: Toolbar = mIToolbar.toolbar
                toolbar.navigationIcon?.setTint(color)
                mIToolbar.titleView.setTextColor(color)
                // Doubling makes the avatar fade twice as fast: at offset 0.25 its alpha is 0.5,
                // and from offset 0.5 on it stays fully transparent.
                val ivAvatarAlpha: Float = if ((offset * 2f) > 1f) {
                    1f
                } else {
                    offset * 2f
                }
                mBinding.ivAvatar.alpha = 1f - ivAvatarAlpha
            }
        )
    }

    override fun initBinding() {
        // mBinding is lateinit and first set here; getRootView, onCreate and every view access
        // read it.
        mBinding = ActiviyUserMaterialHomeBinding.inflate(layoutInflater)
    }

    override fun isFitsSystemWindows(): Boolean {
        return false
    }

    override fun applyConfig(config: ToolbarConfig) {
        super.applyConfig(config)
        config.showToolbar = true
        config.title = "主页"
        config.showBack = true
        config.titleColor = Color.WHITE
        // Matches the transparent toolbar set in onCreate.
        config.backgroundColor = Color.TRANSPARENT
    }

    @SuppressLint("SetTextI18n")
    override fun onEvent(msg: EventMessage) {
        if (msg.isEvent(AppConstants.EVENT_PUBLISH_TRIGGER)) {
            // Reuses the button's click path, so the event opens the same dialog the button does.
            mBinding.btnPublish.performClick()
            return
        }
        if (msg.isEvent(AppConstants.EVENT_COMMODITY_CHANGED) || msg.isEvent(AppConstants.EVENT_COMMODITY_REMOVED)) {
            // A CommodityMaterial as the first parameter counts as an addition and anything else
            // as a removal. The second parameter must be the Int label value, or the cast throws.
            val isAdd = msg.getParam(0) is CommodityMaterial
            val value = msg.getParam(1) as Int
            val labelData = mData.tab.find {
                it.value == value
            }
            // findViewWithTag compares tags with equals, so the Int value matches the tag set in
            // populateHeaderViews.
            ifNotNull(
                labelData,
                mBinding.tagLayout.findViewWithTag<TextView>(value)
            ) { dataGroup, viewGroup ->
                dataGroup.num = if (isAdd) {
                    dataGroup.num + 1
                } else {
                    dataGroup.num - 1
                }
                viewGroup.text = "${dataGroup.num}${dataGroup.unit}"
            }
            return
        }
    }
}
