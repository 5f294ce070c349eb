/*
 * Keeps the nickname editor's counter and clear icon in step with the text. On each change it
 * writes the current length over 20 into tvMaxSize, and it shows imgCancel only while the field
 * holds text.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

class NickNameTextWatcher(
    private val tvMaxSize: TextView,
    private val edSetNickName: EditText,
    private val imgCancel: ImageView
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // For "abc" this shows "3/20"; the watcher only displays the count and does not cut the
        // text.
        tvMaxSize.text = "${edSetNickName.length()}/20"
        if (edSetNickName.text.isEmpty()) {
            imgCancel.visibility = View.GONE
        } else {
            imgCancel.visibility = View.VISIBLE
        }
    }

}
