/*
 * Closes the current dialog through DialogManager whenever the attached view is clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

object PracticeTextDialogCancelClick: View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
