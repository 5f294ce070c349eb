/*
 * Resets the caption field to the stored main-caption content of the sentence being shown, which
 * discards the user's edits.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.EditText
import lab.italkutalk.data.video.VideoDetailRes

class CaptionResetClickListener(private val edCaption: EditText,
                                private val activity: YouTubeActivity,
                                private val hasSameLanguage: Boolean,
                                private val translation: String,
                                private val caption: String) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The current index is read from the activity at click time, so the restored text belongs
        // to the sentence active when the button is pressed.
        edCaption.setText((activity.mainCaptionList!![activity.currentPositionOfCaptionList] as VideoDetailRes.Caption).content)
    }
}
