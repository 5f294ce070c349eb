/*
 * Watches the chat list's scrolling and toggles the scroll-to-bottom button and the new-message
 * banner. When the end of the list is in view it posts HideNewMessageRunnable and sets
 * fragment.isBottom. Otherwise, once fragment.afterLoad is set and no banner shows, it posts
 * ShowScrollToBottomRunnable and clears isBottom.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.AbsListView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.tool.SizeChangeListView

class ChatRoomScrollListener(
    internal val fragment: ChatRoomFragment
) : AbsListView.OnScrollListener {
    override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}
    override fun onScroll(view: AbsListView, firstVisibleCount: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lv = fragment.requireView().findViewById<SizeChangeListView>(R.id.listView)

        if (lv != null) {
            // True only when the last item is visible: with 10 items, lastVisiblePosition 9
            // exceeds 8, but 8 does not.
            if (lv.lastVisiblePosition > totalItemCount - 2) {
                lv.post(HideNewMessageRunnable(this, totalItemCount))
                fragment.isBottom = true
            } else if (fragment.afterLoad) {
                val tvNewMsg: TextView = fragment.requireView().findViewById(R.id.tv_newMessage)

                // While the new-message banner is showing, the button and isBottom are left as
                // they are.
                if (tvNewMsg.visibility != View.VISIBLE) {
                    lv.post(ShowScrollToBottomRunnable(this, totalItemCount))
                    fragment.isBottom = false
                }
            }
        }
    }
}
