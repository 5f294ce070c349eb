/*
 * Dismisses the dialog held by DialogManager whenever a view using this listener is clicked.
 */
package lab.italkutalk.fragment.video

import android.view.View
import lab.italkutalk.manager.DialogManager

object CancelDialogClickListener : View.OnClickListener{
    override fun onClick(view: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
