/*
 * Shows a leaderboard screen with three tabs (total, week, friend), each a LeaderBoardFragment
 * page in a ViewPager tied to a TabHost through TabsAdapter. When the activity is created, it
 * reads an optional "Mode" argument and builds the tabs. It then sets the action bar title and
 * invite button and opens the chosen page. After the first layout it asks each page to load the
 * data for its own index.
 */
package lab.italkutalk.fragment.partner.leaderboard

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TabHost
import android.widget.TabWidget

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.TabsAdapter
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.tool.CustomActionBar

class LeaderBoardTagFragment : ObserverFragment() {
    private var adapter: TabsAdapter? = null
    /**
     * Page index to open first; -1 means no "Mode" argument was given.
     */
    private var mode = -1
    /**
     * The array order matches the tab order and the index passed to setData: 0 total, 1 week, 2
     * friend.
     */
    private val fragmentList = arrayOf<Fragment>(
        LeaderBoardFragment(),
        LeaderBoardFragment(),
        LeaderBoardFragment()
    )

    // Lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tabhost_leaderboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            mode = arguments!!.getInt("Mode")
        }
        // TabHost.setup() has to run before any tab is added; without it, adding a tab fails.
        requireView().findViewById<TabHost>(android.R.id.tabhost).setup()
        // Stretches the tab strip to the full display width so the three tabs span the screen.
        requireView().findViewById<TabWidget>(android.R.id.tabs).layoutParams.width =
            Resources.getSystem().displayMetrics.widthPixels
        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        // With only three pages, a limit of 3 keeps every page alive while switching, so a page
        // keeps the data loaded into it.
        pager.offscreenPageLimit = 3
        adapter = TabsAdapter(
            mActivity,
            this,
            requireView().findViewById(android.R.id.tabhost),
            requireView().findViewById(R.id.pager),
            fragmentList
        )
        // Tabs must be added in this order to line up with fragmentList, so tab 0 is total.
        val total = requireView().findViewById<TabHost>(android.R.id.tabhost)
            .newTabSpec(getString(R.string.partner_panel_total))
        adapter!!.addTab(total)
        val week = requireView().findViewById<TabHost>(android.R.id.tabhost)
            .newTabSpec(getString(R.string.partner_panel_week))
        adapter!!.addTab(week)
        val friend = requireView().findViewById<TabHost>(android.R.id.tabhost)
            .newTabSpec(getString(R.string.partner_panel_friend))
        adapter!!.addTab(friend)
        setActionbar()
        // Without a given mode, open the second tab
        requireView().findViewById<ViewPager>(R.id.pager)
            .setCurrentItem(if (mode == -1) 1 else mode)
        // Asked after the first layout, which creates the pages; a reply before it found no page to fill.
        requireView().post {
            (fragmentList[0] as LeaderBoardFragment).setData(0)
            (fragmentList[1] as LeaderBoardFragment).setData(1)
            (fragmentList[2] as LeaderBoardFragment).setData(2)
        }
    }

    /**
     * Notifications from the observed object are ignored here.
     */
    override fun update(observable: Observable?, o: Any?) {

    }

    private fun setActionbar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setTitle(getString(R.string.title_rank))
        // Puts the invite icon in action bar slot 1; if setImage returns null, no click listener
        // is attached.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(
            1,
            R.drawable.icon_add_friend
        )?.setOnClickListener { (mActivity as MainActivity).inviteFriend() }
    }
}
