/*
 * Lets the user choose where to forward one or more chat messages, then sends them all in one
 * request. Messages come in through the arguments, and three selection pages (chat rooms, friends,
 * partners) sit in a tab host over a pager. Room and social lists are requested from DataManager,
 * and update fills the pages when the replies arrive. On OK, the user ids chosen on all three
 * pages are merged without duplicates and sent with every message. A successful reply clears the
 * pending messages and calls popBackAll.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TabHost
import android.widget.TabWidget
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.TabsAdapter
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgTransitReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgTransitRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class ChatRoomTransitTagFragment : ObserverFragment() {
    /**
     * Parallel to sendType: the message at index i is sent with the type at sendType[i].
     */
    private var transitMessage = ArrayList<String>()
    private var sendType = ArrayList<Int>()
    /**
     * Created once and kept for the fragment's life. Indices 0, 1 and 2 must match the order of
     * the addTab calls and the pages update fills.
     */
    private val fragmentList: Array<Fragment> =
            arrayOf(ChatRoomSelectFragment(), ChatRoomSelectFragment(), ChatRoomSelectFragment())

    private lateinit var adapter: TabsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tabhost_bottom_btn, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // With a single item, any earlier lists are replaced by one message and its type.
            if (bundle.getBoolean("HasItem")) {
                val message = bundle.getString("ItemData")
                val type = bundle.getInt("ItemType")
                transitMessage.clear()
                sendType.clear()
                if (message != null)
                    transitMessage.add(message)
                sendType.add(type)
            } else {
                // Without HasItem, both lists must be in the arguments; the cast throws if either
                // key is absent.
                transitMessage = bundle.getStringArrayList("transitMessage") as ArrayList<String>
                sendType = bundle.getIntegerArrayList("sendType") as ArrayList<Int>
            }
        }
        (requireView().findViewById(R.id.CustomActionBar) as CustomActionBar).setTitle(getString(R.string.transmit_messages))
        requireView().run {
            val tabhost = findViewById<TabHost>(android.R.id.tabhost)
            tabhost.setup()
            // Sets the tab strip to the full screen width in pixels.
            findViewById<TabWidget>(android.R.id.tabs).layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
            // A limit of 3 keeps all three pages alive, so each page keeps its userIds while the
            // user switches tabs.
            findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 3
            adapter = TabsAdapter(mActivity, this@ChatRoomTransitTagFragment, tabhost, findViewById(R.id.pager), fragmentList)
            adapter.addTab(tabhost.newTabSpec(getString(R.string.chat)))
            adapter.addTab(tabhost.newTabSpec(getString(R.string.friend)))
            adapter.addTab(tabhost.newTabSpec(getString(R.string.partner)))
        }
        // Asked after the first layout, which creates the tab pages; a reply before it found no page to fill.
        requireView().post {
            DataManager.getInstance().doChatRoomList()
            DataManager.getInstance().doSocialList(SocialListReq(1))
        }

        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Method.hideKeyBoard(mActivity as AppCompatActivity)
                Method.popBack(mActivity as AppCompatActivity)
            }
        })

        requireView().findViewById<Button>(R.id.btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The set removes duplicates across pages. For example, ids {a, b} on the chat
                // page and {b} on the friend page give two recipients, a and b.
                val hs = HashSet<String>()
                hs.addAll(ArrayList<String>((fragmentList[0] as ChatRoomSelectFragment).userIds))
                hs.addAll(ArrayList<String>((fragmentList[1] as ChatRoomSelectFragment).userIds))
                hs.addAll(ArrayList<String>((fragmentList[2] as ChatRoomSelectFragment).userIds))

                if (hs.size > 0) {
                    // One timestamp is shared by every message in the batch.
                    val time = System.currentTimeMillis().toString()
                    val req = ArrayList<ChatRoomMsgTransitReq.Message>()

                    transitMessage.forEachIndexed { index, s ->
                        req.add(ChatRoomMsgTransitReq.Message(time, sendType[index], s))
                    }

                    val list = ArrayList<String>(hs.size)
                    list.addAll(hs)
                    // The outcome comes back through update as a ChatRoomMsgTransitRes.
                    DataManager.getInstance().doChatRoomMsgTransit(ChatRoomMsgTransitReq(list, req))
                } else {
                    // If nothing is selected, no request is sent.
                    Toast.makeText(mActivity, getString(R.string.at_least_select_one_chatroom), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Called by DataManager with each response. Page updates are posted with runOnUiThread because
     * the callback may not run on the main thread. Replies with a non-zero status are ignored.
     */
    override fun update(observable: Observable?, `object`: Any?) {
        when (`object`) {
            is ChatRoomListRes -> {
                if (`object`.status == 0) {
                    mActivity.runOnUiThread(Runnable {

                        (fragmentList[0] as ChatRoomSelectFragment).run {
                            val chatType = ChatRoomSelectFragment.ListType.values()[0]
                            val list = ArrayList<ChatRoomListRes.ChatRoom>()
                            // Classmate, friend and eternal rooms are joined in that order into
                            // one list. Groups that are null are skipped.
                            `object`.result?.classmate?.let { list.addAll(it) }
                            `object`.result?.friend?.let { list.addAll(it) }
                            `object`.result?.eternal?.let { list.addAll(it) }

                            thisType = ChatRoomSelectFragment.ListType.ChatRoom
                            setMessage(this@ChatRoomTransitTagFragment.transitMessage)
                            setChatRoomList(chatType, list)
                        }
                    })
                }
            }
            is SocialListRes -> {
                if (`object`.status == 0) {
                    mActivity.runOnUiThread(Runnable {

                        // Friends tab: person type 1
                        (fragmentList[1] as ChatRoomSelectFragment).run {
                            // One SocialListRes fills both the friend page and the partner page
                            // from the same list. A person whose type is not 1, 2 or 6 appears on
                            // neither page.
                            val chatType = ChatRoomSelectFragment.ListType.values()[1]
                            val list = ArrayList<Any>()
                            `object`.result?.list?.let { list.addAll(it.filter { it.type == 1 }) }

                            thisType = ChatRoomSelectFragment.ListType.Friend
                            setMessage(this@ChatRoomTransitTagFragment.transitMessage)
                            setChatRoomSocialList(chatType, list)
                        }

                        // Partners tab: person types 2 and 6
                        (fragmentList[2] as ChatRoomSelectFragment).run {
                            val chatType = ChatRoomSelectFragment.ListType.values()[2]
                            val list = ArrayList<Any>()
                            `object`.result?.list?.let { list.addAll(it.filter { it.type == 2 || it.type == 6 }) }

                            thisType = ChatRoomSelectFragment.ListType.Partner
                            setMessage(this@ChatRoomTransitTagFragment.transitMessage)
                            setChatRoomSocialList(chatType, list)
                        }
                    })
                }
            }
            is ChatRoomMsgTransitRes -> {
                mActivity.runOnUiThread {
                    // On failure the messages and the screen are left unchanged, so OK can be
                    // pressed again.
                    if (`object`.status == 0) {
                        // Clearing both lists keeps the sent messages from being forwarded a
                        // second time.
                        sendType.clear()
                        transitMessage.clear()

                        Toast.makeText(mActivity, getString(R.string.transmit_success), Toast.LENGTH_SHORT).show()
                        Method.hideKeyBoard(mActivity as AppCompatActivity)
                        Method.popBackAll(mActivity as AppCompatActivity)
                    }
                }
            }
        }
    }

}
