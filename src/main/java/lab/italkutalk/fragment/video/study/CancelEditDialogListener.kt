/*
 * Click handler that asks DialogManager to cancel its dialog, ignoring which view was clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

internal object CancelEditDialogListener : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
