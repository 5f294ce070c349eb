/*
 * Stateless singleton click handler that asks DialogManager to cancel its dialog; the clicked view
 * is ignored.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.manager.DialogManager

internal object CancelSettingDialogListener : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
    }
}
