/*
 * Handles the edit dialog's confirm button. It reads the edited translation and, only if it is
 * non-empty, closes the dialog, shows the text in the fragment's tv_result and sends an edit
 * request built from the vocID and voc held by the EditDialogClickListener that opened the dialog.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyEditReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

class EditConfirmClickListener(private val edTranslated: EditText, private val listener: EditDialogClickListener) : View.OnClickListener {
    override fun onClick(v: View) {
        val text = edTranslated.text.toString()
        // An empty field leaves the dialog open and sends nothing, but whitespace-only text still
        // passes this check.
        if (text.isNotEmpty()) {
            DialogManager.getInstance().cancelDialog()
            val tv_result = listener.fragment.requireView().findViewById<TextView>(R.id.tv_result)
            tv_result.text = text

            val req = StudyVocabularyEditReq(listener.vocID, listener.voc, text)
            DataManager.getInstance().doStudyVocabularyEdit(req)
        }
    }
}
