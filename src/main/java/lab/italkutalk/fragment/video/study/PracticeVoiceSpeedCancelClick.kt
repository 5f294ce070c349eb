/*
 * Closes the current dialog through DialogManager when the speed dialog is cancelled.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import lab.italkutalk.manager.DialogManager

object PracticeVoiceSpeedCancelClick : View.OnClickListener {
    override fun onClick(v: View?) = DialogManager.getInstance().cancelDialog()
    }
