/*
 * Singleton click handler that makes DialogManager's shared instance dismiss all dialogs, whatever
 * view was clicked.
 */
package lab.italkutalk.activity

import android.view.View
import lab.italkutalk.manager.DialogManager

object DismissAllClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        DialogManager.getInstance().dismissAll()
    }
}
