/*
 * Closes the open user-info dialog through DialogManager when it is tapped.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import lab.italkutalk.manager.DialogManager

internal object UserInfoCancelClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.instance.cancelDialog()
    }
}
