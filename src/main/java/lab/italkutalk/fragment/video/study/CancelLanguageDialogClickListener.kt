/*
 * Stateless singleton click handler that asks DialogManager to cancel its dialog and keeps no
 * state of its own.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

object CancelLanguageDialogClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        DialogManager.getInstance().cancelDialog()
    }
}
