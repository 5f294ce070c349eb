/*
 * Shows the user's chat rooms in one list that can be searched by title. After the activity is
 * created, the fragment sets up the list adapter, the action bar and a text watcher. It then calls
 * DataManager's doChatRoomList and getLocalData for ChatRoomListRes, and the results arrive later
 * through update. update keeps the full eternal, classmate and friend groups, and each edit to the
 * search box rebuilds the shown rows from them. Tapping a row opens ChatRoomFragment with the room
 * ID and a room type that depends on the row's group.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import java.util.Observable

import kotlinx.android.synthetic.main.fragment_chatroom_search.*

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.ChatRoomListAdapter
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method

class ChatRoomSearchFragment : ObserverFragment() {
    lateinit var adapter: ChatRoomListAdapter
    /**
     * Flat rows behind the adapter, always cleared and refilled by updateList; the click listener
     * reads it by row position.
     */
    val list = ArrayList<ChatRoomListAdapter.ChatRoom>()

    /**
     * These three lists hold the unfiltered groups from the last accepted response, and every
     * search filters them again.
     */
    private val eternalList: ArrayList<ChatRoomListRes.Room> = arrayListOf()
    private val classmateList: ArrayList<ChatRoomListRes.Room> = arrayListOf()
    private val friendList: ArrayList<ChatRoomListRes.Room> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chatroom_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initList must run before the data calls, because update calls updateList, which uses the
        // lateinit adapter.
        initList()
        setActionBar()
        setTextChangedListener()
        DataManager.instance.doChatRoomList()
        DataManager.instance.getLocalData(ChatRoomListRes::class.java)
    }

    private fun setActionBar() {
        val bar = view!!.findViewById<CustomActionBar>(R.id.CustomActionBar)
        bar.setTitle(getString(R.string.chat_room))
    }

    private fun initList() {
        // Keeps an adapter that already exists when the view is created again, so its rows stay
        // bound to the same list.
        if (!::adapter.isInitialized) {
            adapter = ChatRoomListAdapter(mActivity, list)
        }

        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val id = list[position].info.roomID
            val itemType = list[position].type
            // Map the list section (eternal / classmate / friend) to the chat room type
            val type = when (itemType) {
                0 -> {
                    5
                }
                1 -> {
                    4
                }
                else -> {
                    1
                }
            }
            val bundle = Bundle()
            bundle.putString("RoomID", id)
            bundle.putInt("RoomType", type)

            Method.popBack(mActivity as AppCompatActivity)
            Method.switchTo(mActivity as AppCompatActivity, ChatRoomFragment(), bundle)
            // Switch the main page shortly after the room fragment is shown
            Handler().postDelayed({
                (mActivity as MainActivity).setPage(2)
            }, 100)
        }
    }

    private fun setTextChangedListener() {
        ed_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                ed_name.let {
                    // Empty text restores all three groups unfiltered.
                    if (it.text.isNotEmpty()) {
                        val eternalRes = eternalList.filter {
                            // The match is a case-insensitive substring, so "Eng" matches "english
                            // club"; a room whose roomTitle is null makes the !! throw.
                            it.roomTitle!!.toLowerCase().contains(ed_name.text.toString().toLowerCase())
                        }

                        val classmateRes = classmateList.filter {
                            it.roomTitle!!.toLowerCase().contains(ed_name.text.toString().toLowerCase())
                        }

                        val friendRes = friendList.filter {
                            it.roomTitle!!.toLowerCase().contains(ed_name.text.toString().toLowerCase())
                        }
                        updateList(eternalRes, classmateRes, friendRes)
                    } else {
                        updateList(eternalList, classmateList, friendList)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
    }

    override fun update(o: Observable?, arg: Any?) {
        if (arg is ChatRoomListRes) {
            // Only status 0 with a non-null result changes the lists; any other response leaves
            // the current rows as they are.
            if (arg.status == 0) {
                if (arg.result != null) {
                    // The stored groups and the adapter are changed only on the UI thread.
                    mActivity.runOnUiThread {
                        eternalList.clear()
                        classmateList.clear()
                        friendList.clear()

                        eternalList.addAll(arg.result!!.eternal)
                        classmateList.addAll(arg.result!!.classmate)
                        friendList.addAll(arg.result!!.friend)
                        // This rebuild shows every room and does not reapply any text already in
                        // ed_name.
                        updateList(eternalList, classmateList, friendList)
                    }
                }
            }
        }
    }

    /**
     * Groups are added in a fixed order, eternal then classmate then friend, tagged 0, 1 and 2,
     * which are the tags the click listener maps to room types.
     */
    private fun updateList(eternal: List<ChatRoomListRes.Room>, classmate: List<ChatRoomListRes.Room>, friend: List<ChatRoomListRes.Room>) {
        list.clear()

        eternal.forEach {
            list.add(ChatRoomListAdapter.ChatRoom(it, 0))
        }

        classmate.forEach {
            list.add(ChatRoomListAdapter.ChatRoom(it, 1))
        }

        friend.forEach {
            list.add(ChatRoomListAdapter.ChatRoom(it, 2))
        }

        adapter.notifyDataSetChanged()
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard each time the fragment stops.
        Method.hideKeyBoard(mActivity as AppCompatActivity)
    }
}
