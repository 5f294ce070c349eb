/*
 * When the original caption editor is touched, it is highlighted and the translation editor is
 * greyed out. The code swaps the text colours of the label and editor and the border drawable of
 * each ConstraintLayout.
 */
package lab.italkutalk.fragment.video

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import lab.italkutalk.R

internal class OriginEditTouchListener(
    private val tv_edit: TextView,
    private val ed_translation: EditText,
    private val cl_edit_layout: ConstraintLayout,
    private val tv_origin: TextView,
    private val ed_caption: EditText,
    private val cl_caption: ConstraintLayout,
    private val fragment: YouTubeSpeechFragment,
    private val hasSameLanguage: Boolean,
    private val translation:String,
    private val caption:String

) : View.OnTouchListener {

  override fun onTouch(view: View?, motion: MotionEvent?): Boolean {
    // The translation side gets gray_light2 text and the gray border.
    tv_edit.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.gray_light2))
    ed_translation.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.gray_light2))
    cl_edit_layout.background =
      ContextCompat.getDrawable(fragment.mActivity, R.drawable.edittext_oustide_gray)

    // The caption side gets the status bar colour for its label, black for its text and the blue
    // border.
    tv_origin.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.status_bar_color))
    ed_caption.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.black))
    cl_caption.background =
      ContextCompat.getDrawable(fragment.mActivity, R.drawable.edittext_outside_blue)

    // Returning false leaves the touch unconsumed, so the EditText still handles focus and the
    // cursor.
    return false
  }

}
