/*
 * Closes the current dialog through DialogManager when the dialog's close button is clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import lab.italkutalk.manager.DialogManager

internal object PracticeVoiceCancelClick : View.OnClickListener {
        override fun onClick(v: View?) = DialogManager.getInstance().cancelDialog()
    }
