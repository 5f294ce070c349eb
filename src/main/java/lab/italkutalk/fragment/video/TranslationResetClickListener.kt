/*
 * Puts the translation editor back to the stored subtitle content at the fragment's current
 * position, discarding any edits.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.EditText

internal class TranslationResetClickListener(
    private val ed_translation: EditText,
    private val fragment: YouTubeSpeechFragment,
    private val hasSameLanguage: Boolean,
    private val translation:String,
    private val caption:String) : View.OnClickListener {

  override fun onClick(view: View?) {
    // fragment.position must be a valid index into subCaptionList.
    ed_translation.setText(fragment.subCaptionList[fragment.position].content)
  }

}
