/*
 * Closes the edit-vocabulary dialog through DialogManager when its cancel button is tapped.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

object CancelEditDialogClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        DialogManager.getInstance().cancelDialog()
    }
}
