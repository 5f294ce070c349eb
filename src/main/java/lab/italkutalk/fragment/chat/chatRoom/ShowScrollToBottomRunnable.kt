/*
 * Shows the scroll-to-bottom button; ChatRoomScrollListener posts it when the end of the list is
 * out of view and no new-message banner shows.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.ImageView

import lab.italkutalk.R

internal class ShowScrollToBottomRunnable(
    private val listener: ChatRoomScrollListener,
    private val totalItemCount: Int
) : Runnable {

    override fun run() {
        listener.fragment.requireView().findViewById<ImageView>(R.id.img_scrollToBottom)?.visibility = View.VISIBLE
    }
}
