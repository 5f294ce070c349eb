/*
 * Jumps the chat list to its newest message: a click posts ScrollToLastItemRunnable to the list
 * view and hides the scroll-to-bottom button at once, before the scroll runs.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.ImageView

import lab.italkutalk.R
import lab.italkutalk.tool.SizeChangeListView

internal class ScrollToBottomClickListener(
    internal val fragment: ChatRoomFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        val lv = fragment.requireView().findViewById<SizeChangeListView>(R.id.listView)
        lv.post(ScrollToLastItemRunnable(this))

        val imgBottom: ImageView = fragment.requireView().findViewById(R.id.img_scrollToBottom)
        imgBottom.visibility = View.GONE
    }
}
