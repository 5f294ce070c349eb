/*
 * Shared click handler that asks the DialogManager instance to cancel its dialog on every click.
 */
package lab.italkutalk.activity

import android.view.View

import lab.italkutalk.manager.DialogManager

object CancelDialogListener : View.OnClickListener {
    override fun onClick(view: View) {
        DialogManager.getInstance().cancelDialog()
    }
}
