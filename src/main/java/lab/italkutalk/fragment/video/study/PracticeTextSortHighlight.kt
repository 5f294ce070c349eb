/*
 * Shades the row at the fragment's current sort index; getChildAt counts only laid-out rows, and a
 * missing row is skipped.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ListView

import lab.italkutalk.R

class PracticeTextSortHighlight(private val listview: ListView, private val outer: PracticeTextSortClick): Runnable {
    override fun run() {
        val view = listview.getChildAt(outer.fragment.sort)
        view?.setBackgroundResource(R.color.gray_light)
    }
}
