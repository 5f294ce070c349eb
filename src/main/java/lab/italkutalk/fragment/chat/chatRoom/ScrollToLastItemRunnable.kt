/*
 * Posted by ScrollToBottomClickListener, it selects index getMsgList.size - 1, so with 30 messages
 * the list jumps to position 29.
 */
package lab.italkutalk.fragment.chat.chatRoom

import lab.italkutalk.R
import lab.italkutalk.tool.SizeChangeListView

internal class ScrollToLastItemRunnable(private val listener: ScrollToBottomClickListener) : Runnable {

    override fun run() {
        listener.fragment.requireView().findViewById<SizeChangeListView>(R.id.listView).setSelection(listener.fragment.getMsgList.size - 1)
    }
}
