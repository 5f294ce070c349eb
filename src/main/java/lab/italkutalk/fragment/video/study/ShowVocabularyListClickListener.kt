/*
 * Leaves the current screen for the word list. It closes the dialog, hides the keyboard, pops the
 * whole back stack and switches to a new VocabularyListFragment, all through the fragment held by
 * the GoToWordListClickListener.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

class ShowVocabularyListClickListener(val listener: GoToWordListClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogManager.getInstance().cancelDialog()
        Method.hideKeyBoard(listener.fragment.mActivity)
        Method.popBackAll(listener.fragment.mActivity)
        Method.switchTo(listener.fragment.mActivity, VocabularyListFragment())
    }
}
