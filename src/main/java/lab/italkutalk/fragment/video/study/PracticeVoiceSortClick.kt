/*
 * Opens a list dialog of the practice_sort_list options under the sorting title. It highlights the
 * row for the current fragment.sort and hands row clicks to PracticeVoiceSortItemClick, which
 * applies the new order.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

class PracticeVoiceSortClick(val fragment: PracticeVoiceFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val sort = ArrayList<String>()
        sort.addAll(fragment.resources.getStringArray(R.array.practice_sort_list))

        val it = DialogManager.getInstance().showList2(
            fragment.mActivity,
            sort.toTypedArray(),
            fragment.getString(R.string.sorting)
        )

        // If showList2 returns null, no highlight or click handling is set up.
        it?.let { list ->
            // highlight the current sort option once the list rows exist
            list.post(
                PracticeVoiceSortHighlight(
                    list,
                    this
                )
            )
            list.setOnItemClickListener(PracticeVoiceSortItemClick(this))
        }
    }
}
