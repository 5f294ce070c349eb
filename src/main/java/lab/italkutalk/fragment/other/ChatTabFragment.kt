/*
 * Hosts three chat pages (the room list, friends, and add friend) in a TabHost linked to a pager
 * through TabsAdapter. The tabs are built once the activity exists. set() lets callers switch the
 * shown page later.
 */
package lab.italkutalk.fragment.other

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TabHost
import android.widget.TabWidget

import androidx.fragment.app.Fragment

import lab.italkutalk.R
import lab.italkutalk.adapter.TabsAdapter
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomListFragment
import lab.italkutalk.fragment.chat.social.AddFriendFragment
import lab.italkutalk.fragment.chat.social.FriendFragment

class ChatTabFragment : BaseFragment() {
    private lateinit var adapter: TabsAdapter
    /**
     * The order here must match the order of the addTab calls below: tab i shows list[i].
     */
    private val list = arrayOf<Fragment>(ChatRoomListFragment(), FriendFragment(), AddFriendFragment())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tabhost_chatroom, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // setup() must be called on a TabHost found with findViewById before any tab is added.
        requireView().findViewById<TabHost>(android.R.id.tabhost).setup()

        var tWidget = requireView().findViewById<TabWidget>(android.R.id.tabs)
        var params = tWidget.layoutParams
        // The layout params are changed in place, so the tab strip is sized to the full screen
        // width in pixels.
        params.width = Resources.getSystem().displayMetrics.widthPixels

        adapter = TabsAdapter(mActivity, this@ChatTabFragment, requireView().findViewById(android.R.id.tabhost), requireView().findViewById(R.id.pager), list)
        var tabSpec: TabHost.TabSpec = requireView().findViewById<TabHost>(android.R.id.tabhost).newTabSpec(getString(R.string.chat))
        adapter.addTab(tabSpec)
        tabSpec = requireView().findViewById<TabHost>(android.R.id.tabhost).newTabSpec(getString(R.string.friend))
        adapter.addTab(tabSpec)
        tabSpec = requireView().findViewById<TabHost>(android.R.id.tabhost).newTabSpec(getString(R.string.add_friend))
        adapter.addTab(tabSpec)
    }

    /**
     * With no position given, the current tab is used, or 0 if the TabHost lookup finds nothing.
     * requireView still throws when there is no view.
     */
    fun set(position: Int = requireView().findViewById<TabHost>(android.R.id.tabhost)?.currentTab
            ?: 0, listMode: Int = -1) {
        // A call made before onActivityCreated is ignored, because the adapter does not exist yet.
        if (this::adapter.isInitialized) adapter.onPageSelected(position)
    }
}
