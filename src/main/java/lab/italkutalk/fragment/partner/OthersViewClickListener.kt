/*
 * Opens a custom dialog in which the user sends a partner request with a typed message. When the
 * fragment reports a same-gender partner, the dialog first shows a notice built from both names
 * and a next-step button. Only that button's click switches the dialog into the message form.
 * Otherwise the form shows at once. Both paths end in the same send handler, which passes 1 and
 * the text to the fragment's doPartnerMatch.
 */
package lab.italkutalk.fragment.partner

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

internal class OthersViewClickListener internal constructor(private val fragment: PartnerInfoFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val view = DialogManager.getInstance().showCustom(fragment.mActivity as Activity, R.layout.dialog_partner_agree, true)
        // showCustom can return null. In that case no text is set and no listeners are attached.
        if (view != null) {

            val tvMsg = view.findViewById<TextView>(R.id.tv_msg)
            val tvOk = view.findViewById<TextView>(R.id.tv_ok)
            val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
            val edMsg = view.findViewById<EditText>(R.id.ed_msg)
            val imgDelete = view.findViewById<ImageView>(R.id.img_mood_delete)

            if (fragment.hasSameGenderPartner) {
                tvMsg.text = fragment.getString(R.string.submit_new_partner_hint, fragment.personInfo.userName, fragment.sameGenderPartnerName, fragment.personInfo.userName)
                tvOk.text = fragment.getString(R.string.next_step)
                edMsg.visibility = View.GONE
                imgDelete.visibility = View.GONE
                tvOk.setOnClickListener {
                    tvMsg.text = fragment.getString(R.string.agree_be_partner)
                    tvOk.text = fragment.getString(R.string.send)
                    edMsg.visibility = View.VISIBLE
                    imgDelete.visibility = View.VISIBLE
                    // Replacing the OK listener from inside itself makes the second click on the
                    // same button send the message instead of repeating the notice step.
                    tvOk.setOnClickListener {
                        // An empty message only raises a toast. Nothing closes the dialog here and
                        // doPartnerMatch is not called.
                        if (edMsg.text.isEmpty()) {
                            Toast.makeText(fragment.mActivity as Context, fragment.getString(R.string.enter_content), Toast.LENGTH_SHORT).show()
                        } else {
                            fragment.doPartnerMatch(1, edMsg.text.toString())
                        }
                    }
                }
            } else {
                tvMsg.text = fragment.getString(R.string.agree_be_partner)
                tvOk.text = fragment.getString(R.string.send)
                edMsg.visibility = View.VISIBLE
                imgDelete.visibility = View.VISIBLE
                tvOk.setOnClickListener {
                    if (edMsg.text.isEmpty()) {
                        Toast.makeText(fragment.mActivity as Context, fragment.getString(R.string.enter_content), Toast.LENGTH_SHORT).show()
                    } else {
                        fragment.doPartnerMatch(1, edMsg.text.toString())
                    }
                }
            }

            // This listener is attached on both paths. In the same-gender path the icon stays
            // hidden until the form step makes it visible.
            imgDelete.setOnClickListener { edMsg.setText("") }

            tvCancel.setOnClickListener { DialogManager.getInstance().cancelDialog() }
        }
    }
}
