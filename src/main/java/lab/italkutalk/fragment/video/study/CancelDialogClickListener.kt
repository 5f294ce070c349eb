/*
 * A click listener object that cancels the dialog held by the shared DialogManager.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import lab.italkutalk.manager.DialogManager

internal object CancelDialogClickListener :
    View.OnClickListener {
    override fun onClick(view: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
