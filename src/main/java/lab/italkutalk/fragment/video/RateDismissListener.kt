/*
 * Shared stateless click listener that closes the current dialog without applying any rate change.
 */
package lab.italkutalk.fragment.video

import android.view.View
import lab.italkutalk.manager.DialogManager

internal object RateDismissListener : View.OnClickListener {
    override fun onClick(view: View) {
        DialogManager.getInstance().cancelDialog()
    }
}
