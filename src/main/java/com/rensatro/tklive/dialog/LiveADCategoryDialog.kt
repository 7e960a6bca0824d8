/*
 * Bottom sheet with a tab strip over a pager of four ad fragments. The setters only store data and
 * handlers, and onCreateView reads them, so everything must be set before the sheet is shown. The
 * picture and anchor handlers must be non-null by then. Each page fragment is created fresh with
 * its data and handed to a FragmentPagerAdapter on the child fragment manager.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.rensatro.tklive.dp
import com.rensatro.tklive.fragment.AnchorADFragment
import com.rensatro.tklive.fragment.CommodityADFragment
import com.rensatro.tklive.fragment.PictureADFragment
import com.rensatro.tklive.fragment.StreamerFragment
import com.rensatro.tklive.model.Anchor
import com.rensatro.tklive.model.Commodity
import com.rensatro.tklive.model.PictureAd

/**
 * The room's ads in four tabs: 0 commodity column, 1 scrolling banner, 2 picture ads, 3 anchor
 * card. A tab below 0 opens the first.
 */
class LiveADCategoryDialog : BottomSheetDialogFragment() {

    /**
     * Passed to StreamerFragment.newInstance.
     */
    private var style = 0
    private var pictureList: List<PictureAd>? = null
    private var commodityList: List<Commodity>? = null
    private var anchorList: List<Anchor>? = null
    /**
     * The tab index is clamped only at the low end. ViewPager clamps an index past the last page
     * to the last page, so 7 opens tab 3.
     */
    private var selectedTab = 0
    private var styleListener: StreamerFragment.StyleChangedListener? = null
    private var pictureAdHandler: PictureADFragment.PictureAdCallback? = null
    private var commodityAdHandler: CommodityADFragment.CommodityAdListener? = null
    private var anchorAdHandler: AnchorADFragment.OnAnchorListener? = null

    fun setData(style: Int, pictureList: List<PictureAd>?, commodityList: List<Commodity>?, anchorList: List<Anchor>?) {
        this.style = style
        this.pictureList = pictureList
        this.commodityList = commodityList
        this.anchorList = anchorList
    }

    fun setStreamerStyleChangedListener(listener: StreamerFragment.StyleChangedListener) {
        styleListener = listener
    }

    fun setPictureAdHandler(handler: PictureADFragment.PictureAdCallback) {
        pictureAdHandler = handler
    }

    fun setCommodityAdHandler(handler: CommodityADFragment.CommodityAdListener) {
        commodityAdHandler = handler
    }

    fun setAnchorAdHandler(handler: AnchorADFragment.OnAnchorListener) {
        anchorAdHandler = handler
    }

    fun setSelectedTab(tab: Int) {
        // A negative index opens the first page, so -1 becomes 0.
        selectedTab = if (tab < 0) 0 else tab
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val commodity = CommodityADFragment()
        commodity.setData(commodityList, commodityAdHandler)
        val streamer = StreamerFragment.newInstance(style)
        streamer.setStreamerStyleChangedListener(styleListener)
        val picture = PictureADFragment()
        // The !! throws if setPictureAdHandler was not called before the view is created; the
        // anchor handler below has the same rule.
        picture.setData(pictureList, pictureAdHandler!!)
        val anchor = AnchorADFragment()
        anchor.setData(anchorList, anchorAdHandler!!)
        val pages = listOf<Fragment>(commodity, streamer, picture, anchor)
        val titles = listOf("商品", "横幅", "图片", "主播")

        val root = LinearLayout(requireContext())
        root.orientation = LinearLayout.VERTICAL
        val tabs = TabLayout(requireContext())
        val pager = ViewPager(requireContext())
        // FragmentPagerAdapter tags its fragments with the container id and needs the pager to
        // have one.
        pager.id = View.generateViewId()
        // Keeps all four pages alive, so switching tabs does not rebuild them.
        pager.offscreenPageLimit = pages.size
        // With this behavior, only the page on screen reaches RESUMED and the others stop at
        // STARTED.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            // After a recreation, the adapter reuses fragments it finds by tag in the child
            // manager and calls getItem only for pages it lacks.
            override fun getItem(position: Int) = pages[position]
            override fun getPageTitle(position: Int) = titles[position]
        }
        tabs.setupWithViewPager(pager)
        // Set after the adapter, because ViewPager ignores a current item while it has no pages.
        pager.currentItem = selectedTab
        root.addView(tabs)
        // The pager has a fixed height of 300dp, and the tab strip wraps its content above it.
        root.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)))
        return root
    }
}
