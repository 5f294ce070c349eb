/*
 * Opens the fragment's user edit dialog with the caption and its translation. The translation has
 * the no_caption placeholder text removed, and the flag is true when the caption and subtitle
 * languages match.
 */
package lab.italkutalk.fragment.video

import android.view.View

import lab.italkutalk.R

internal class ClassChooseClickListener(private val caption: String, private val translation: String, private val fragment: YouTubeSpeechFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val compareString = fragment.getString(R.string.no_caption)
        fragment.showUserEditDialog(caption, translation.replace(compareString, ""), fragment.language == fragment.subCaptionLanguage)
    }
}
