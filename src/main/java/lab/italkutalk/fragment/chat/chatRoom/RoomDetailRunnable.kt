/*
 * Applies a chat room detail response to the fragment and wires the action bar's search button.
 * The argument must be a LocalData whose res is a ChatRoomDetailRes, or the casts throw. The
 * partner's names, photo and ID are copied into the fragment before the title is set. Clicking
 * search switches the room to status 1, hides the message input row and moves focus and keyboard
 * to the search field.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.R
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class RoomDetailRunnable(private val fragment: ChatRoomFragment, private val arg: Any) : Runnable {

    override fun run() {
        fragment.requireView().findViewById<ImageView>(R.id.img_scrollToBottom)?.visibility = View.GONE
        (arg as LocalData).res.apply {
            // The chat partner is the first member that is not the current user
            (this as ChatRoomDetailRes).result.members.firstOrNull { person ->
                person.userID != fragment.userID
            }?.let {
                // The nickname wins unless it is empty; then the real name is shown. If every
                // member matches the current user, all four fields keep their earlier values.
                fragment.nickName = if (it.nickname.isNotEmpty()) {
                    it.nickname
                } else {
                    it.name
                }
                fragment.name = it.name
                fragment.headPicture = it.photo
                fragment.friendID = it.userID
            }
        }
        // This runs after the member lookup, so the title reflects the nickName just assigned.
        fragment.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle(fragment.nickName)
        fragment.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(1, R.drawable.search)?.setOnClickListener {
            // Switch the room into message search mode
            fragment.setRoomStatus(1)
            Method.hideKeyBoard(fragment.mActivity, fragment.requireView().findViewById<EditText>(R.id.ed_message))
            fragment.requireView().findViewById<ConstraintLayout>(R.id.cl_msg_search).visibility = View.VISIBLE
            fragment.requireView().findViewById<LinearLayout>(R.id.linearLayout).visibility = View.GONE
            // A keyboardType of 1 hides the panel and 2 shows it; any other value leaves it as it
            // was.
            if (fragment.keyboardType == 1) {
                fragment.requireView().findViewById<LinearLayout>(R.id.panelLayout).visibility = View.GONE
            } else if (fragment.keyboardType == 2) {
                fragment.requireView().findViewById<LinearLayout>(R.id.panelLayout).visibility = View.VISIBLE
            }
            fragment.requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).hideImage(0)
            // The keyboard is shown from a posted task, so it opens only after this click handler
            // returns and the focus request below has run.
            it.post {
                Method.showKeyBoard((fragment.mActivity as AppCompatActivity), fragment.requireView().findViewById<EditText>(R.id.ed_message_search))
            }
            fragment.requireView().findViewById<EditText>(R.id.ed_message_search).requestFocus()
        }
    }
}
