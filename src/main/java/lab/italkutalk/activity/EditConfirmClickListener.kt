/*
 * Saves the caption and translation edits and then opens the recording dialog for the current
 * sentence.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.EditText

class EditConfirmClickListener(
    private val edCaption: EditText,
    private val edTranslation: EditText,
    private val activity: YouTubeActivity,
    private val hasSameLanguage: Boolean,
    private val translation: String,
    private val caption: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Spaces are removed only for this check, so input made of spaces alone counts as empty
        // and is not saved. The unstripped text is what gets passed on.
        if (edCaption.text.toString().replace(" ", "").isNotEmpty()
            || edTranslation.text.toString().replace(" ", "").isNotEmpty()
        )
            activity.setUserEdit(
                edCaption.text.toString(),
                edTranslation.text.toString(),
                hasSameLanguage
            )
        // This step runs whether or not anything was saved.
        activity.showRecordingDialog(activity.currentPositionOfCaptionList)
    }
}
