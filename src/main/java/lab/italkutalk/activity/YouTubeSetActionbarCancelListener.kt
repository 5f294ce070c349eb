/*
 * Closes the current dialog through DialogManager when clicked, without saving anything.
 */
package lab.italkutalk.activity

import android.view.View
import lab.italkutalk.manager.DialogManager

object YouTubeSetActionbarCancelListener: View.OnClickListener {
    override fun onClick(view: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
