/*
 * Shows a searchable list of people and opens a person dialog when one is tapped. The list comes
 * from the fragment arguments or from a SocialListRes delivered through update. listOrigin keeps
 * the full set, while list is the copy bound to the adapter and is rebuilt from listOrigin on
 * every text change. From the dialog, the user can start a chat room search, whose
 * ChatRoomSearchRes reply opens ChatRoomFragment, or open HomePageFragment. A NotifyMsg with mode
 * 201 requests a fresh list only when the back stack is empty.
 */
package lab.italkutalk.fragment.chat.social

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import java.util.Observable

import kotlinx.android.synthetic.main.dialog_person.view.*
import kotlinx.android.synthetic.main.fragment_chatroom_search_friend.view.*

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.FriendListAdapter
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.chatRoom.ChatRoomSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomSearchRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.personal.HomePageFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method

class SocialListFragment : ObserverFragment() {
    lateinit var adapter: FriendListAdapter
    /**
     * Chooses the filter in update: 0 keeps person types 2 and 6, and any other value keeps type 1
     * in reversed order. It also sets the HomePageFragment Mode to 0 or 2.
     */
    var mode = 0
    var list = arrayListOf<SocialListRes.Person>()
    /**
     * Full unfiltered set that searches filter from. list is cleared and refilled in place rather
     * than reassigned, because the adapter holds that same instance.
     */
    private var listOrigin = arrayListOf<SocialListRes.Person>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = this.arguments
        if (b != null) {
            mode = b.getInt("Mode")
            val icml = b.getSerializable("List") as ArrayList<*>
            // Only the first element's type is checked before the cast. An empty argument list
            // leaves both lists empty until update fills them.
            if (icml.isNotEmpty() && icml[0] is SocialListRes.Person) {
                list.addAll(icml as ArrayList<SocialListRes.Person>)
                listOrigin.addAll(list)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chatroom_search_friend, container, false)
    }

    /**
     * setTextChangedListener runs after initList because its watcher calls
     * adapter.notifyDataSetChanged and would fail on an uninitialized adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBar()
        initList()
        setTextChangedListener()
    }

    override fun update(o: Observable?, arg: Any) {
        when (arg) {
            is SocialListRes -> {
                if (arg.status == 0) {
                    // Only results with mode 1 are used, matching the SocialListReq(1) sent for
                    // NotifyMsg 201.
                    if (arg.result != null && arg.result!!.mode == 1) {
                        // The list changes on the UI thread so the adapter is never notified from
                        // another thread.
                        mActivity.runOnUiThread {
                            list.clear()
                            listOrigin.clear()
                            if (mode == 0) {
                                list.addAll(arg.result!!.list.filter { it.type == 2 || it.type == 6 })
                            } else {
                                // For example, input types [1, 2, 1] with mode 1 keep the two
                                // type-1 people in reverse order.
                                list.addAll(arg.result!!.list.filter { it.type == 1 }.reversed())
                            }
                            // The copy is taken after filtering, so searches only cover the
                            // filtered people. Any text already typed is not reapplied here.
                            listOrigin.addAll(list)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            is ChatRoomSearchRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        val b = Bundle()
                        // If result is null, RoomID is stored as null and RoomType is omitted.
                        b.putString("RoomID", arg.result?.roomID)
                        arg.result?.let {
                            b.putInt("RoomType", it.type)
                        }
                        // The whole back stack is cleared first, so the chat room opens with
                        // nothing behind it.
                        Method.popBackAll(mActivity)
                        Method.switchTo(mActivity, ChatRoomFragment(), b)
                    }
                }
            }
            is NotifyMsg -> {
                when (arg.mode) {
                    201 -> {
                        val count = mActivity.supportFragmentManager.backStackEntryCount
                        // The refresh runs only when no back stack entry exists.
                        if (count < 1) {
                            DataManager.getInstance().doSocialList(SocialListReq(1))
                        }
                    }
                }
            }
        }
    }

    private fun initList() {
        // The adapter and the local data load are set up only on first creation. On later view
        // recreation, the existing adapter and its list are attached again.
        if (!this::adapter.isInitialized) {
            adapter = FriendListAdapter(mActivity, list)
            DataManager.getInstance().getLocalData(SocialListRes::class.java)
        }
        requireView().listView.adapter = adapter
        requireView().listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                val ibt = requireView().ed_name
                Method.hideKeyBoard(mActivity, ibt)
                val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_person)
                if (view != null) {
                    val ivHead = view.iv_photo
                    val tvName = view.tv_name
                    val tvChat = view.tv_chat
                    val tvHome = view.tv_home
                    val imgEdit = view.img_edit
                    // position indexes the filtered list, which is what the adapter displays.
                    val person = list[position]
                    imgEdit.visibility = View.GONE
                    AsyncImageLoader.loadImage(ivHead, person.userPhoto)
                    tvName.text = person.userName
                    tvChat.setOnClickListener {
                        DialogManager.getInstance().cancelDialog()
                        // Map the person type to the chat room type
                        val roomType = when (person.type) {
                            // For example, type 2 maps to room 4, type 6 to room 5, and type 1 or
                            // any other type to room 1.
                            2 -> 4
                            6 -> 5
                            else -> 1
                        }
                        DialogManager.getInstance().cancelDialog()
                        DataManager.getInstance().doChatRoomSearch(ChatRoomSearchReq(person.userID, roomType))
                    }
                    tvHome.setOnClickListener {
                        DialogManager.getInstance().cancelDialog()
                        val b = Bundle()
                        b.putString("UserID", person.userID)
                        b.putInt("Mode", if (mode == 0) 0 else 2)
                        Method.popBack(mActivity)
                        Method.switchTo(mActivity, HomePageFragment(), b)
                        // The page switch is posted 100 ms later so it runs after switchTo has
                        // started.
                        Handler().postDelayed({
                            (mActivity as MainActivity).setPage(2)
                        }, 100)
                    }
                }
            }
        }
    }

    private fun setTextChangedListener() {
        requireView().ed_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                list.clear()
                // Matching is a case-insensitive substring test, so typing "an" keeps "Anna" and
                // "Dan". Empty text restores the full set.
                if (requireView().ed_name.text.isNotEmpty()) {
                    list.addAll(listOrigin.filter { list ->
                        list.userName!!.toLowerCase().contains(requireView().ed_name.text.toString().toLowerCase())
                    })
                } else {
                    list.addAll(listOrigin)
                }
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
    }

    private fun setActionBar() {
        // Sets the custom action bar title to the search string.
        requireView().CustomActionBar.setTitle(getString(R.string.search))
    }
}
