/*
 * Saves the chat room nickname. On click it takes the typed name, or fragment.name when the field
 * is empty, and passes it with fragment.friendID in a ChatRoomNickNameEditReq to DataManager's
 * doChatRoomNickNameEdit.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.EditText

import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditReq
import lab.italkutalk.manager.DataManager

internal class SaveNickNameClickListener(
    private val edSetNickName: EditText,
    private val fragment: ChatRoomFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        val name: String
        // Only an empty field falls back; whitespace such as " " is sent as typed.
        if (edSetNickName.text.isEmpty()) {
            name = fragment.name
        } else {
            name = edSetNickName.text.toString()
        }

        val cReq = ChatRoomNickNameEditReq(fragment.friendID, name)
        DataManager.getInstance().doChatRoomNickNameEdit(cReq)
    }
}
