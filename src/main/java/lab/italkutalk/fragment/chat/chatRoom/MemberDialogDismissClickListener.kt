/*
 * A single shared click listener that calls DialogManager's dismissAll, whichever view was
 * clicked.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View

import lab.italkutalk.manager.DialogManager

internal object MemberDialogDismissClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().dismissAll()
    }
}
