/*
 * Closes the current dialog when the settings dialog's cancel button is clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

object PracticeTextSpeedCancelClick: View.OnClickListener{
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
