/*
 * Closes the list dialog, then stores the picked index in fragment.sort, which the highlight reads
 * next time, and applies it through setSort.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.AdapterView
import lab.italkutalk.manager.DialogManager

internal class PracticeVoiceSortItemClick(private val owner: PracticeVoiceSortClick) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        DialogManager.getInstance().cancelDialog()
        owner.fragment.sort = position
        owner.fragment.setSort(position)
    }
}
