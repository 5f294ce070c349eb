/*
 * Closes the current spelling dialog through DialogManager when it is tapped.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import lab.italkutalk.manager.DialogManager

/**
 * 取消對話框點擊監聽器實現。
 */
internal object SpellDialogCancelClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

        DialogManager.instance.cancelDialog()
    }
}
