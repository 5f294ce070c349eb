/*
 * Shows a confirmation message dialog. If showMessage returns a view, clicking that view calls the
 * fragment's doPartnerMatch with 2.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.view.View

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

internal class OthersIgnoreClickListener internal constructor(private val fragment: PartnerInfoFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        DialogManager.getInstance().showMessage(fragment.mActivity as Activity, fragment.getString(R.string.partner_ignore_msg), true)?.setOnClickListener { fragment.doPartnerMatch(2) }
    }
}
