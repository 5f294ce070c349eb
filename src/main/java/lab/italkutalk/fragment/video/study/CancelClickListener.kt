/*
 * A shared click handler that closes whatever dialog DialogManager's single instance is showing.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

// 關閉視窗
internal object CancelClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
