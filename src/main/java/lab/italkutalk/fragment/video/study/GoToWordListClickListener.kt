/*
 * Shows a message dialog with the go_to_word_list text. A click on that dialog goes to
 * ShowVocabularyListClickListener, which reaches the fragment through this listener.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

class GoToWordListClickListener(val fragment: DictionaryFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = DialogManager.getInstance()
            .showMessage(fragment.mActivity, fragment.getString(R.string.go_to_word_list), true)
        dialog?.setOnClickListener(ShowVocabularyListClickListener(this))
    }
}
