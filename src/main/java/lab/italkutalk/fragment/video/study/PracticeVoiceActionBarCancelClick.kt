/*
 * Closes the current dialog through DialogManager when the action-bar cancel is clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import lab.italkutalk.manager.DialogManager

internal object PracticeVoiceActionBarCancelClick : View.OnClickListener {
    override fun onClick(v: View?) = DialogManager.getInstance().cancelDialog()
}
