/*
 * Opens the vocabulary edit dialog for one word and wires its controls. The input starts with the
 * fragment's current tv_result text. The delete icon clears it, cancel closes the dialog, and
 * submit passes the field plus this listener to EditConfirmClickListener, which reads fragment,
 * vocID and voc from it.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.manager.DialogManager

class EditDialogClickListener(val fragment: DictionaryFragment, val vocID: String, val voc: String) : View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = DialogManager.getInstance().showCustom(fragment.mActivity, R.layout.dialog_voc_edit2, true)
        // If showCustom returns null, no controls are wired and the tap has no further effect.
        dialog?.let {
            val edTranslated = it.findViewById<EditText>(R.id.ed_translated)
            val imgDelete = it.findViewById<ImageView>(R.id.img_translated_delete)
            val submit = it.findViewById<TextView>(R.id.submit)
            val cancel = it.findViewById<TextView>(R.id.cancel)
            val tv_result = fragment.requireView().findViewById<TextView>(R.id.tv_result)
            edTranslated.setText(tv_result.text)

            imgDelete.setOnClickListener(ClearTextClickListener(edTranslated))
            submit.setOnClickListener(EditConfirmClickListener(edTranslated, this))
            cancel.setOnClickListener(CancelEditDialogClickListener)
        }
    }
}
