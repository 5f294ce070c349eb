/*
 * Closes the dialog currently shown by DialogManager whenever the bound view is clicked.
 */
package lab.italkutalk.fragment.more

import android.view.View

import lab.italkutalk.manager.DialogManager

internal object CancelMoodClickListener : View.OnClickListener {
    override fun onClick(p0: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
