/*
 * Click listener that closes the dialog currently held by DialogManager.
 */
package lab.italkutalk.fragment.video

import android.view.View
import lab.italkutalk.manager.DialogManager

internal object CancelDialogListener : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
    }

}
