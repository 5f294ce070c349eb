/*
 * Highlights the translation-editing area when it is touched and greys out the original-caption
 * area, so only one of the two panels looks active at a time. OriginTouchListener applies the
 * reverse styling to the same set of views.
 */
package lab.italkutalk.activity

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import lab.italkutalk.R

class CaptionEditTouchListener(
    private val tvOrigin: TextView,
    private val edCaption: EditText,
    private val clCaption: ConstraintLayout,
    private val tvEdit: TextView,
    private val edTranslation: EditText,
    private val clEditLayout: ConstraintLayout,
    private val activity: YouTubeActivity,
    private val hasSameLanguage: Boolean,
    private val translation: String,
    private val caption: String
) : View.OnTouchListener {
    /**
     * Returning false leaves the event unconsumed, so the touched EditText still takes focus and
     * places the cursor. The restyling runs on every motion event, not just the first press.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // The original side is dimmed: its label, its caption text and its frame all turn grey.
        tvOrigin.setTextColor(activity.getColor(R.color.gray_light2))
        edCaption.setTextColor(activity.getColor(R.color.gray_light2))
        clCaption.background = activity.getDrawable(R.drawable.edittext_oustide_gray)
        // The edit side becomes active, with its label in the status-bar colour, the translation
        // text in black and a blue frame.
        tvEdit.setTextColor(activity.getColor(R.color.status_bar_color))
        edTranslation.setTextColor(activity.getColor(R.color.black))

        clEditLayout.background = activity.getDrawable(R.drawable.edittext_outside_blue)

        return false
    }
}
