/*
 * Submits the typed mood: it closes the dialog, shows a loading indicator on the fragment's
 * activity, then hands the text to DataManager as a mood edit request.
 */
package lab.italkutalk.fragment.more

import android.view.View
import android.widget.EditText

import lab.italkutalk.data.user.UserMoodEditReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

internal class EditMoodClickListener(private val edMood: EditText, private val fragment: MoreFragment) : View.OnClickListener {

    override fun onClick(p0: View?) {
        DialogManager.getInstance().cancelDialog()
        DialogManager.getInstance().showLoading(fragment.mActivity!!)
        // The text goes out exactly as typed, so an empty field sends an empty mood.
        DataManager.getInstance().doUserMoodEdit(UserMoodEditReq(edMood.text.toString()))
    }
}
