/*
 * Passes the user's edited caption and translation to the fragment and then opens the class-choice
 * dialog. When both fields are blank, the dialog still opens but nothing is saved.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.EditText

class SaveCaptionClickListener(
    private val edCaption: EditText,
    private val edTranslation: EditText,
    private val fragment: YouTubeSpeechFragment,
    private val hasSameLanguage: Boolean,
    private val translation: String,
    private val caption: String): View.OnClickListener {

    override fun onClick(view: View) {
        // Only spaces are stripped before the emptiness check, so a field of spaces counts as
        // empty while tabs or newlines do not. If either field has text, both are sent, and one
        // may be empty.
        if (edCaption.text.toString().replace(" ", "").isEmpty() && edTranslation.text.toString().replace(" ", "").isEmpty()) {
            fragment.showClassChooseDialog()
            return
        }
        var originalCaption = edCaption.text.toString()
        val userEditTranslation = edTranslation.text.toString()
        // hasSameLanguage is forwarded exactly as it was given when the listener was built.
        fragment.setUserEdit(originalCaption, userEditTranslation, hasSameLanguage)
        fragment.showClassChooseDialog()
    }
}
