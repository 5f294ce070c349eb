package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.AdapterView

import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchRes
import lab.italkutalk.tool.SizeChangeListView

/**
 * Opens a message found by the in-room search: the search closes and the list moves to the
 * message, or older pages are loaded until it appears (ChatRoomFragment.searchMsgRun).
 */
internal class SearchResultItemClickListener(
    private val runnable: SearchResultRunnable,
    private val resList: MutableList<ChatRoomMsgSearchRes.Message>
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val fragment = runnable.fragment
        val hash = resList[position].hash
        fragment.searchFragClose()
        val index = fragment.getMsgList.indexOfFirst { it.hash == hash }
        if (index != -1) {
            fragment.requireView().findViewById<SizeChangeListView>(R.id.listView).setSelection(index)
        } else {
            fragment.searchMsgHash = hash
            fragment.searchMsgRun = true
            fragment.getMsg(2)
        }
    }
}
