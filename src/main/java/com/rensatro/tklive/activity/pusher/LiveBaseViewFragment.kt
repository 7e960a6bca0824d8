/*
 * Hosts the layers of the pusher's live room: the top-info and bottom fragments come from the
 * layout by id, while the message, floating and showy fragments are added in code into the root
 * FrameLayout. setLiveData must run before onViewCreated, which passes the room data to the top
 * and bottom fragments. The message and floating fragments get LiveInit when they are added in
 * onStart. The getters for the added fragments return null until the first onStart.
 */
package com.rensatro.tklive.activity.pusher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.rensatro.tklive.model.LiveInit
import com.rensatro.tklive.model.LiveRoom
import com.wxbocai.live.R

/**
 * 直播子视图 - 宿主 Fragment。
 * 主播端直播间的顶层容器，负责加载顶部信息、底部工具与消息 / 悬浮 / 秀场三类子视图。
 */
class LiveBaseViewFragment : Fragment() {

    private lateinit var viewContainer: FrameLayout
    private lateinit var topFragment: ChildViewTopInfoFragment
    private lateinit var botFragment: ChildViewBottomFragment
    private var messageFragment: ChildViewMessageFragment? = null
    private var floatingFragment: ChildViewFloatingFragment? = null
    private var showyFragment: ChildViewShowyFragment? = null
    private lateinit var liveInfo: LiveRoom
    private lateinit var liveInit: LiveInit


    /**
     * The null check adds each fragment only once per instance, so later onStart calls create no
     * duplicates. All three added fragments share the literal tag "javaClass".
     */
    private fun addShowyFragment() {
        if (showyFragment == null) {
            showyFragment = ChildViewShowyFragment()
            // commit is asynchronous, so the child fragment is attached on a later pass of the
            // fragment manager, not before this method returns.
            childFragmentManager.beginTransaction().add(
                viewContainer.id,
                showyFragment!!, "javaClass"
            )
                .commit()
        }
    }

    private fun addFloatingFragment() {
        if (floatingFragment == null) {
            floatingFragment = ChildViewFloatingFragment()
            // LiveInit is set before the commit, so the floating fragment has it before its
            // onActivityCreated reads it.
            floatingFragment!!.setLiveInit(liveInit)
            childFragmentManager.beginTransaction().add(
                viewContainer.id,
                floatingFragment!!, "javaClass"
            )
                .commit()
        }
    }

    private fun addMessageFragment() {
        if (messageFragment == null) {
            messageFragment = ChildViewMessageFragment()
            messageFragment!!.setLiveInit(liveInit)
            childFragmentManager.beginTransaction().add(
                viewContainer.id,
                messageFragment!!, "javaClass"
            )
                .commit()
        }
    }

    fun getBotFragment(): ChildViewBottomFragment {
        return botFragment
    }

    fun getFloatingFragment(): ChildViewFloatingFragment? {
        return floatingFragment
    }

    fun getMessageFragment(): ChildViewMessageFragment? {
        return messageFragment
    }

    fun getShowyFragment(): ChildViewShowyFragment? {
        return showyFragment
    }

    fun getTopFragment(): ChildViewTopInfoFragment {
        return topFragment
    }

    fun setLiveData(liveInfo: LiveRoom, liveInit: LiveInit) {
        this.liveInfo = liveInfo
        this.liveInit = liveInit
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_base_view, container, false)
    }

    /**
     * Runs after onViewCreated, so viewContainer is already set. The order also sets the stacking
     * in the container: the message layer first, then the floating layer, with the showy layer
     * added last on top.
     */
    override fun onStart() {
        super.onStart()
        addMessageFragment()
        addFloatingFragment()
        addShowyFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root of fragment_live_base_view must be a FrameLayout, or this cast throws; its id
        // is the container for the fragments added later.
        viewContainer = view as FrameLayout
        // These fragments are declared in the layout, so they exist once the view is inflated. The
        // binds below read liveInfo and liveInit, which throw if setLiveData has not been called.
        topFragment = childFragmentManager.findFragmentById(R.id.fragmentTopInfo) as ChildViewTopInfoFragment
        botFragment = childFragmentManager.findFragmentById(R.id.fragmentBot) as ChildViewBottomFragment
        topFragment.bindLiveRoom(liveInfo, liveInit)
        botFragment.bindLiveInfo(liveInfo, liveInit)
    }

}
