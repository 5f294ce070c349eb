/*
 * Handles a pick in the sort dialog: it closes the dialog, stores the position as the fragment's
 * sort, then asks the fragment to apply it.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.AdapterView

import lab.italkutalk.manager.DialogManager

class PracticeTextSortItemClick(private val outer: PracticeTextSortClick): AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        DialogManager.getInstance().cancelDialog()
        outer.fragment.sort = position
        outer.fragment.setSort(position)
    }
}
