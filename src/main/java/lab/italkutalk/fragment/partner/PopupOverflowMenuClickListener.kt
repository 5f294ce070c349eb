/*
 * Handles a click in the partner screen's overflow popup by branching on the fragment's mode. Mode
 * 0 opens PartnerInfoEditFragment with myInfo as its User argument. Mode 1 asks for confirmation
 * and then sends a PartnerMatchReq with code 3 for the current partner ID. Mode 2 only shows a
 * toast.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import lab.italkutalk.R
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.partner.PartnerMatchReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

internal class PopupOverflowMenuClickListener internal constructor(private val fragment: PartnerInfoFragment, private val popupWindow: PopupWindow) : View.OnClickListener {

    override fun onClick(view: View) {
        when (fragment.mode) {
            0 -> {
                val editFragment = PartnerInfoEditFragment()
                val bundle = Bundle()
                // The callback writes the edited user back into myInfo, so the fragment holds the
                // changed data whenever the edit screen reports a change.
                editFragment.setCallbackListener(object : PartnerInfoEditFragment.CallbackListener {
                    override fun onDataChanged(user: PartnerDetailRes.User) {
                        fragment.myInfo = user
                    }
                })
                bundle.putSerializable("User", fragment.myInfo)
                Method.switchTo(fragment.mActivity as AppCompatActivity, editFragment, bundle)
            }

            // If showMessage returns null, no request can be sent from this click.
            1 -> DialogManager.getInstance().showMessage(fragment.mActivity as Activity, fragment.getString(R.string.partner_dismiss_msg), true)?.setOnClickListener {
                DialogManager.getInstance().cancelDialog()
                val req = PartnerMatchReq(fragment.partnerInfo.partnerID, 3)
                DataManager.getInstance().doPartnerMatch(req)
            }

            2 -> Toast.makeText(fragment.mActivity as Context, fragment.getString(R.string.thank_for_response_process_soon), Toast.LENGTH_SHORT).show()
        }
        // This runs for every mode. A mode outside 0 to 2 does nothing but close the popup.
        popupWindow.dismiss()
    }
}
