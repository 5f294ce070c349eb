/*
 * Renders a message search response into the fragment's result list. Messages whose text mentions
 * .png, .jpg or Sticker are dropped first. Either the no-result label or the message count is then
 * shown. The list gets an adapter built with the response keyword.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.adapter.ChatRoomMsgSearchAdapter
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchRes

class SearchResultRunnable(internal val fragment: ChatRoomFragment, private val arg: Any) : Runnable {

    override fun run() {
        fragment.requireView().findViewById<ImageView>(R.id.img_scrollToBottom).visibility = View.GONE
        val originResList = (arg as ChatRoomMsgSearchRes).result.messages
        val resList = mutableListOf<ChatRoomMsgSearchRes.Message>()
        // Image and sticker messages are left out of the search results
        originResList.forEach {
            if (!it.text.contains(".png") && !it.text.contains(".jpg") && !it.text.contains("Sticker")) {
                resList.add(it)
            }
        }
        // resList is never null here, so this only checks for emptiness; five matches of which two
        // are image links leave three, shown as a count of 3.
        if (resList.isNullOrEmpty()) {
            fragment.requireView().findViewById<TextView>(R.id.tv_search_no_info).visibility = View.VISIBLE
            fragment.requireView().findViewById<LinearLayout>(R.id.ll_message_count).visibility = View.GONE
        } else {
            fragment.requireView().findViewById<TextView>(R.id.tv_search_no_info).visibility = View.GONE
            fragment.requireView().findViewById<LinearLayout>(R.id.ll_message_count).visibility = View.VISIBLE
            fragment.requireView().findViewById<TextView>(R.id.tv_message_count).text = String.format(fragment.getString(R.string.unit_message), resList.size)
        }
        val adapter = ChatRoomMsgSearchAdapter(
            fragment.mActivity,
            resList,
            arg.result.keyword
        )
        fragment.requireView().findViewById<ListView>(R.id.lv_list).adapter = adapter
        // The listener gets this runnable and the filtered list, so a tapped position refers to
        // resList rather than the unfiltered messages.
        fragment.requireView().findViewById<ListView>(R.id.lv_list).setOnItemClickListener(
            SearchResultItemClickListener(this, resList)
        )
    }
}
