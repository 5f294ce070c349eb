/*
 * Hides both the scroll-to-bottom button and the new-message banner. ChatRoomScrollListener posts
 * it to the list view when the last message is in view, so it runs on the UI thread after the
 * scroll callback returns.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R

internal class HideNewMessageRunnable(
    private val listener: ChatRoomScrollListener,
    private val totalItemCount: Int
) : Runnable {

    override fun run() {
        listener.fragment.requireView().findViewById<ImageView>(R.id.img_scrollToBottom)?.visibility = View.GONE
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_newMessage)?.visibility = View.GONE
    }
}
