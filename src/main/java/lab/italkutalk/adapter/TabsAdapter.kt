package lab.italkutalk.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TabHost
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.video.VideoListFragment

/**
 * This is a helper class that connects a ViewPager with an associated TabHost.
 * Normally a tab host has a simple API for supplying a View or Intent that each tab will show.
 * This is not sufficient for switching between pages, so the tabs get dummy content and
 * the pages are shown by the ViewPager; tab changes move the pager and page changes select the tab.
 */
class TabsAdapter(private val context: Context, fragment: Fragment, private val tabHost: TabHost,
		pager: ViewPager, private val list: Array<Fragment>) : FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	/**
	 * This is the Adapter's ViewPager. that will be used to switch between the sections.
	 */
	private val viewPager: ViewPager = pager
	/**
	 * Color strings for Color.parseColor. They stay empty until setColor, which also sets
	 * hasCustomColor, so they are never parsed while empty. A value parseColor cannot read throws
	 * IllegalArgumentException.
	 */
	private var textColor = ""
	private var selectedTextColor = ""
	private var hasCustomColor = false

	init {
		/**
		 * To be notified that the active tab has changed.
		 */
		viewPager.adapter = this
		// Pager and tabs drive each other: a page change selects the tab and a tab change moves
		// the pager. Setting either to the position it already has does not notify again, so one
		// change settles after a single round.
		viewPager.addOnPageChangeListener(this)
		tabHost.setOnTabChangedListener(this)
	}

	fun addTab(tabSpec: TabHost.TabSpec) {
		// Tab content is an empty placeholder; the visible page comes from the ViewPager.
		tabSpec.setContent(DummyTabFactory(context))
		val view = View.inflate(context, R.layout.tab_text, null)
		view.findViewById<TextView>(R.id.tv_title).text = tabSpec.tag ?: ""
		tabSpec.setIndicator(view)
		tabHost.addTab(tabSpec)
		// The page count comes from list, not from the tabs. Tabs and fragments are matched by
		// index, so tabs must be added in list order.
		notifyDataSetChanged()
	}

	/**
	 * Return the number of fragments available.
	 *
	 * @return Fragments count
	 */
	override fun getCount(): Int {
		return list.size
	}

	/**
	 * Return the Fragment associated with a specified position.
	 *
	 * @param position Position to return.
	 * @return The fragment at the specified position.
	 */
	override fun getItem(position: Int): Fragment {
		return list[position]
	}

	/**
	 * Responded when the tab selection has changed.
	 */
	override fun onTabChanged(tabId: String?) {
		// Set the color of the tabs depending of the active one
		if (hasCustomColor) {
			val tabWidget = tabHost.tabWidget
			for (i in 0 until tabWidget.tabCount) {
				tabHost.tabWidget.getChildTabViewAt(i)?.findViewById<TextView>(R.id.tv_title)?.setTextColor(Color.parseColor(textColor))
			}
			// Runs after the loop so the current tab ends with the selected color instead of the
			// normal one.
			tabHost.currentTabView?.findViewById<TextView>(R.id.tv_title)?.setTextColor(Color.parseColor(selectedTextColor))
		} else {
			setTabTextColor()
		}

		// Update ViewPager position
		viewPager.currentItem = tabHost.currentTab
	}

	fun setColor(selectedTextColor: String, textColor: String) {
		// Once set, custom colors stay on, and onTabChanged never falls back to the default black
		// and primary-dark colors.
		hasCustomColor = true
		this.selectedTextColor = selectedTextColor
		this.textColor = textColor

		val tabWidget = tabHost.tabWidget
		for (i in 0 until tabWidget.tabCount) {
			val tab_text = tabHost.tabWidget.getChildTabViewAt(i)?.findViewById<TextView>(R.id.tv_title)
			val tab_line = tabHost.tabWidget.getChildTabViewAt(i)?.findViewById<FrameLayout>(R.id.fl_line)
			tab_text?.setTextColor(Color.parseColor(textColor))
			// The underline drawable is swapped only here, not in onTabChanged, so it reaches only
			// the tabs present when setColor is called.
			tab_line?.background = context.resources.getDrawable(R.drawable.tab_focusable_black, null)
		}
		tabHost.currentTabView?.findViewById<TextView>(R.id.tv_title)?.setTextColor(Color.parseColor(selectedTextColor))
	}

	private fun setTabTextColor() {
		val tabWidget = tabHost.tabWidget
		for (i in 0 until tabWidget.tabCount) {
			tabHost.tabWidget.getChildTabViewAt(i)?.findViewById<TextView>(R.id.tv_title)?.setTextColor(context.getColor(android.R.color.black))
		}
		tabHost.currentTabView?.findViewById<TextView>(R.id.tv_title)?.setTextColor(context.getColor(R.color.colorPrimaryDark))
	}

	/**
	 * Responded when the position of the viewPager changes.
	 */
	override fun onPageSelected(position: Int) {
		// Block focus on the tab views while the selected tab is switched
		val currentFocus = tabHost.tabWidget
		val currentDescendantFocusability = currentFocus.descendantFocusability
		// Blocks descendant focus while the tab changes, so selecting it does not pull focus onto
		// a tab view. The previous setting is restored right after.
		currentFocus.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
		tabHost.currentTab = position
		currentFocus.descendantFocusability = currentDescendantFocusability
		if (context is MainActivity) {
			val manager = context.supportFragmentManager
			val count = manager.backStackEntryCount
			val alert = count < 1
			if (alert && context.viewPagerPosition == 0) {
				getItem(position) is VideoListFragment
			}
		}
	}

	/**
	 * Responded when the scroll state of the viewPager changes.
	 */
	override fun onPageScrollStateChanged(state: Int) {

	}

	/**
	 * Respond when the viewPager is scrolled.
	 */
	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

	}

	/**
	 * This is a dummy factory for the content of the tabs. We don't use the content creation mechanism for
	 * displaying content because our tab content is actually a ViewPager in which the content is the current tab. So here we
	 * just need a dummy placeholder.
	 */
	class DummyTabFactory(private val context: Context) : TabHost.TabContentFactory {
		override fun createTabContent(tag: String): View {
			val view = View(context)
			// A zero minimum size keeps the placeholder from taking space in the tab content area.
			view.minimumWidth = 0
			view.minimumHeight = 0
			return view
		}
	}
}
