/*
 * Empties the nickname input on click; setText also notifies the field's TextWatchers.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.EditText

internal class ClearNickNameClickListener(
    private val edSetNickName: EditText
) : View.OnClickListener{
    override fun onClick(v: View) {
        edSetNickName.setText("")
    }
}
