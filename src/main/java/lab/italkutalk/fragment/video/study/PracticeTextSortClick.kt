/*
 * Shows the sort options from the practice_sort_list array in a list dialog. It then wires the row
 * highlight and the row click handler, which both reach the fragment through this object.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

class PracticeTextSortClick(val fragment: PracticeTextFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        // sorting
        val itemList = ArrayList<String>()
        val sortArray : Array<String> = fragment.resources.getStringArray(R.array.practice_sort_list)
        itemList.addAll(sortArray)
        val listview = DialogManager.getInstance().showList2(fragment.mActivity, itemList.toTypedArray(), fragment.getString(R.string.sorting))
        if(listview != null){
            // Posted so that it runs after the list has laid out its rows; before that, getChildAt
            // has nothing to return.
            listview.post(PracticeTextSortHighlight(listview, this))
            listview.onItemClickListener = PracticeTextSortItemClick(this)
        }
    }
}
