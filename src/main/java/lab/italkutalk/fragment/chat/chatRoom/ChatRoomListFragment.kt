/*
 * Shows the user's chat rooms as a sorted list and opens the chat, friend, search, QR code and
 * profile screens from it. Data arrives through the observer callback update: DataManager requests
 * and cached loads send back ChatRoomListRes, SocialListRes or LocalData objects, which are copied
 * into list and socialList. setList rebuilds the rooms from three groups, and updateList sorts
 * them, refreshes the adapter and switches the empty-state texts. Responses to the long-press
 * dialog's notice and edit requests trigger a new list request, so the screen redraws from fresh
 * server data.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import java.util.Observable

import kotlinx.android.synthetic.main.fragment_chatroom_list.*

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.ChatRoomListAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.chatRoom.ChatRoomEditReq
import lab.italkutalk.data.chatRoom.ChatRoomEditRes
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetReq
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.fragment.chat.social.AddFriendFragment
import lab.italkutalk.fragment.chat.social.FriendFragment
import lab.italkutalk.fragment.chat.social.QrCodeFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.personal.PersonalTagFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method

class ChatRoomListFragment : ObserverFragment() {
    /**
     * Created once in initList; updateList uses it without an initialization check, so it must not
     * run before initList.
     */
    private lateinit var adapter: ChatRoomListAdapter
    /**
     * The adapter holds this same instance, so setList clears and refills it in place instead of
     * assigning a new list.
     */
    private var list = ArrayList<ChatRoomListAdapter.ChatRoom>()
    /**
     * Its size decides the empty-state and invite behaviour: one entry or none counts as having no
     * friends.
     */
    private val socialList = ArrayList<SocialListRes.Person>()

    /**
     * These three are written by the ChatRoomFragment callback with the latest message seen in
     * that room.
     */
    private var lastMessage = ""
    private var lastType = 1
    private var chatRoomID = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater.inflate(R.layout.fragment_chatroom_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        setListener()
    }

    /**
     * Hides the avatar when the stored photo is empty; otherwise it loads the photo and picks the
     * ring by gender, blue for 1 and red for any other value.
     */
    fun setUserData() {
        val sp = DataManager.instance.sp
        if (sp != null) {
            if (sp.photo.isEmpty()) img_avatar?.visibility = View.INVISIBLE
            else {
                img_avatar?.let {
                    it.visibility = View.VISIBLE
                    AsyncImageLoader.loadImage(img_avatar, sp.photo)
                    val list = if (sp.gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small
                    img_avatar.background = mActivity?.getDrawable(list)
                }
            }
        }
    }

    /**
     * Asks for the cached list responses first and then requests fresh ones; every result comes
     * back through update.
     */
    fun setData() {
        DataManager.instance.getLocalData2(ChatRoomListRes::class.java)
        DataManager.instance.getLocalData2(SocialListRes::class.java)
        DataManager.instance.doChatRoomList()
        DataManager.instance.doSocialList(SocialListReq(1))
    }

    private fun initList() {
        // When the view is recreated, the existing adapter and list are reused, and the cached
        // room list is only requested the first time.
        if (!this::adapter.isInitialized) {
            adapter = ChatRoomListAdapter(mActivity as Context, list)
            DataManager.instance.getLocalData(ChatRoomListRes::class.java)
        }

        // The list view is new each time the view is created, so the adapter and listeners are
        // bound again here.
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, i, _ ->
            val tappedRoomID = list[i].info.roomID
            val fragment = ChatRoomFragment()
            fragment.setCallbackListener(object : ChatRoomFragment.CallbackListener {
                override fun practicePosition(type: Int, msg: String, roomID: String) {
                    lastMessage = msg
                    lastType = type
                    chatRoomID = roomID

                    /* 設置最新訊息 & 未讀訊息  */
                    val info = list.firstOrNull { it.info.roomID == tappedRoomID }?.info ?: return
                    info.message.text = lastMessage
                    info.message.type = lastType
                    info.unReadNum = 0
                    updateList()
                }
            })

            val info = list[i].info
            // Maps the adapter group to the room type ChatRoomFragment expects: group 0 gives 5,
            // group 1 gives 4, and group 2 or any other gives 1.
            val type = when (list[i].type) {
                0 -> 5
                1 -> 4 /* 同學 */
                else -> 1
            }

            val bundle = Bundle()
            bundle.putString("RoomID", info.roomID)
            bundle.putInt("RoomType", type)
            bundle.putInt("UnReadNum", info.unReadNum)
            Method.switchTo(mActivity as AppCompatActivity, fragment, bundle)
        }

        listView.setOnItemLongClickListener { _, _, i, _ ->
            val info = list[i].info
            // The menu text depends on the current notice state, but the item order is the same in
            // both cases: index 0 toggles notices and index 1 sends an edit with value 1.
            val funList = if (info.hasNotice) R.array.chat_room_list
            else R.array.chat_room_list_open_notice

            val dialog = DialogManager.instance.showList(mActivity as Activity,
                resources.getStringArray(funList))
            dialog?.setOnItemClickListener { _, _, index, _ ->
                DialogManager.instance.cancelDialog()
                when (index) {
                    0 -> {
                        // Sends the opposite of the current state, so a room with hasNotice true
                        // is set to false.
                        val req = ChatRoomNoticeSetReq(info.roomID, !info.hasNotice)
                        DataManager.instance.doChatRoomNoticeSet(req)
                    }
                    1 -> {
                        val req = ChatRoomEditReq(info.roomID, 1)
                        DataManager.instance.doChatRoomEdit(req)
                    }
                }
            }
            // Returning true consumes the long press, so the item click that opens the chat does
            // not also fire.
            true
        }
    }

    private fun setListener() {
        img_avatar?.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("Mode", 1)
            Method.switchTo(mActivity as AppCompatActivity,
                PersonalTagFragment(), bundle)
        }

        ll_partner_list.setOnClickListener { switchTFriendFragment(0) }
        ll_friend_list.setOnClickListener { switchTFriendFragment(1) }
        ll_add.setOnClickListener {
            Method.switchTo(mActivity as AppCompatActivity, AddFriendFragment())
        }
        ll_qr_code.setOnClickListener {
            Method.switchTo(mActivity as AppCompatActivity, QrCodeFragment())
        }
        img_search.setOnClickListener {
            Method.switchTo(mActivity as AppCompatActivity, ChatRoomSearchFragment())
        }
        tv_invite.setOnClickListener {
            // With at most one social entry the activity's invite flow starts; otherwise the
            // friend list opens in mode 1.
            if (socialList.size <= 1)
                (mActivity as MainActivity).inviteFriend()
            else switchTFriendFragment(1)
        }
    }

    /**
     * Groups are added in the order eternal, classmate, friend and tagged 0, 1 and 2; that tag
     * later drives both sorting and the room type sent to the chat.
     */
    private fun setList(result: ChatRoomListRes.Result) {
        val list = ArrayList<ChatRoomListAdapter.ChatRoom>()

        for (room in result.eternal)
            list.add(ChatRoomListAdapter.ChatRoom(room, 0))
        for (room in result.classmate)
            list.add(ChatRoomListAdapter.ChatRoom(room, 1))
        for (room in result.friend)
            list.add(ChatRoomListAdapter.ChatRoom(room, 2))

        this.list.clear()
        this.list.addAll(list)
        updateList()
    }

    private fun switchTFriendFragment(mode: Int) {
        val bundle = Bundle()
        bundle.putInt("Mode", mode)
        Method.switchTo(mActivity as AppCompatActivity, FriendFragment(), bundle)
    }

    /**
     * Orders rooms by newest sendTime first. On equal times the lower type comes first, then the
     * larger roomID by string comparison. For example, two rooms sent at the same time with types
     * 2 and 0 sort as type 0, then type 2. Null entries compare as equal.
     */
    private object ChatRoomComparator : Comparator<ChatRoomListAdapter.ChatRoom> {
        override fun compare(p0: ChatRoomListAdapter.ChatRoom?, p1: ChatRoomListAdapter.ChatRoom?): Int {
            return if (p0 != null && p1 != null) {
                when {
                    /* 按時間戳排序 */
                    p0.info.message.sendTime > p1.info.message.sendTime -> -1
                    p0.info.message.sendTime < p1.info.message.sendTime -> 1
                    /* 按類型排序 (ES > CM > Friend) */
                    p0.type > p1.type -> 1
                    p0.type < p1.type -> -1
                    /* 若上述皆相同則按ID排序 */
                    p0.info.roomID > p1.info.roomID -> -1
                    p0.info.roomID < p1.info.roomID -> 1
                    else -> 0
                }
            } else 0
        }
    }

    fun updateList() {
        list.sortWith(ChatRoomComparator)

        // The views are accessed with ?. because this can run when the fragment's view is gone.
        cl_no_friend?.let {
            it.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }

        adapter.notifyDataSetChanged()

        // With no rooms, the texts tell apart having no friends (at most one social entry) from
        // having friends but no chats.
        if (list.isEmpty()) {
            tv_content?.text = getString(if (socialList.size <= 1) R.string.no_friend
            else R.string.no_chat)

            tv_invite?.text = getString(if (socialList.size <= 1) R.string.invite_friends
            else R.string.title_friend_list)
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        // Room lists are applied on the UI thread because setList changes the adapter and views;
        // social lists only update socialList.
        when (arg) {
            is ChatRoomListRes -> {
                if (arg.status == 0 && arg.result != null)
                    mActivity?.runOnUiThread {
                        // The result was checked for null before posting, so reading it again
                        // inside the lambda relies on that check.
                        val result = arg.result!!
                        setList(result)
                    }
            }
            is ChatRoomEditRes -> {   // 請求新列表
                // A new list is requested whatever the response status, so the screen reloads even
                // after a failed edit.
                DataManager.instance.doChatRoomList()
            }
            is ChatRoomNoticeSetRes -> {
                DataManager.instance.doChatRoomList()
            }
            is SocialListRes -> {
                if (arg.status == 0 && arg.result != null) {
                    socialList.clear()
                    socialList.addAll(arg.result.list)
                }
            }
            is NotifyMsg -> {
                // Notification mode 101 reloads the list only when no other page sits on the back
                // stack, and stops if the activity is gone.
                if (arg.mode == 101) {
                    val inFragment = mActivity?:return
                    val supportFragmentManager = inFragment.supportFragmentManager
                    // 無其他頁面疊在上方時才重新請求列表
                    if (supportFragmentManager.backStackEntryCount < 1) {
                        DataManager.instance.doChatRoomList()
                    }
                }
            }
            is LocalData -> {
                // LocalData wraps a cached response, which is handled the same way as the live
                // response of the same type.
                when (val res = arg.res) {
                    is ChatRoomListRes -> {
                        if (res.status == 0 && res.result != null)
                            mActivity?.runOnUiThread {
                                val result = res.result!!
                                setList(result)
                            }
                    }
                    is SocialListRes -> {
                        if (res.status == 0 && res.result != null) {
                            socialList.clear()
                            socialList.addAll(res.result.list)
                        }
                    }
                }
            }
        }
    }
}
