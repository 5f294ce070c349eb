/*
 * Discards the user's edit of the translation field and restores the stored subtitle content for
 * the current sentence.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.EditText
import lab.italkutalk.data.video.VideoDetailRes

class TranslationResetClickListener(private val edTranslation: EditText,
                                    private val activity: YouTubeActivity,
                                    private val hasSameLanguage: Boolean,
                                    private val translation: String,
                                    private val caption: String) :View.OnClickListener{
    override fun onClick(v: View?) {
        // The subtitle list and the current index are read at click time, and the entry at that
        // index is cast to Caption.
        edTranslation.setText((activity.subCaptionList!![activity.currentPositionOfCaptionList] as VideoDetailRes.Caption).content)
    }
}
