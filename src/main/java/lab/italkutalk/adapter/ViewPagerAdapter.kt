/*
 * Serves fragments by position from the array it is given; the page count equals the array's size.
 */
package lab.italkutalk.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages over a fixed array of fragments.
 */
class ViewPagerAdapter(val fragments: Array<Fragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * position comes from the pager and stays below getCount.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
