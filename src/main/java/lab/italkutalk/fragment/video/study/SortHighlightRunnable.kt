/*
 * Runnable that gives the ListView child at index fragment.sort a light gray background;
 * getChildAt counts only the rows that are currently laid out.
 */
package lab.italkutalk.fragment.video.study

import android.widget.ListView

import lab.italkutalk.R

internal class SortHighlightRunnable(
        private val listView: ListView,
        private val fragment: VocabularyListFragment
) : Runnable {
    override fun run() {
        // list_item が表示されていない場合は null が返る
        listView.getChildAt(fragment.sort)?.setBackgroundResource(R.color.gray_light)
    }
}
