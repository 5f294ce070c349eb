/*
 * Resets the caption field to the stored caption text for the fragment's current position whenever
 * the attached view is clicked.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.EditText

import lab.italkutalk.data.video.VideoDetailRes

class ResetCaptionClickListener(
    private val edCaption: EditText,
    private val fragment: YouTubeSpeechFragment,
    private val hasSameLanguage: Boolean,
    private val translation: String,
    private val caption: String): View.OnClickListener {
    override fun onClick(view: View) {
        // The entry at fragment.position is cast to VideoDetailRes.Caption, so an element of
        // another type throws ClassCastException.
        edCaption.setText((fragment.captionList[fragment.position] as VideoDetailRes.Caption).content)
    }
}
