package lab.italkutalk.fragment.chat.chatRoom

import android.content.Context
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import java.util.ArrayList
import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.tool.aws.Uploader

class ChatRoomFragment : ObserverFragment() {

    var name = ""

    data class GetMsgListFlag(
        var list: ChatRoomMsgRes.Message,
        var unRead: Boolean = false,
        var isNewMsg: Boolean = false,
        var isResend: Boolean = false
    )

    data class SetCheckBox(
        var hash: ArrayList<String>,
        var transitMessage: ArrayList<String>,
        var sendType: ArrayList<Int>
    )

    data class PanelItem(
        val icon: Int,
        val name: String
    )

    interface CallbackListener {
        fun practicePosition(type: Int, msg: String, roomID: String)
    }

    inner class PhotoUploadListener(context: Context) : Uploader.Companion.UploadListener(context), TransferListener {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)
            // Upload callbacks can arrive after the fragment is detached, and getString throws
            // when it is not attached, so states arriving then are dropped.
            if (!isAdded) return

            // Only COMPLETED and FAILED act here; other states, such as IN_PROGRESS, pass through
            // with no effect.
            if (newState == TransferState.COMPLETED) {
                // Send the uploaded file's URL as a message of type 2
                sendMsg(2, url)

            } else if (newState == TransferState.FAILED) {
                Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
