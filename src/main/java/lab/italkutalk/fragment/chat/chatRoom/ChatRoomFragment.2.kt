package lab.italkutalk.fragment.chat.chatRoom

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import com.theartofdev.edmodo.cropper.CropImage
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.fragment_chat_room.*
import lab.italkutalk.R
import lab.italkutalk.activity.AlbumActivity
import lab.italkutalk.adapter.ChatRoomMsgAdapter
import lab.italkutalk.adapter.ChatRoomPanelAdapter
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetReq
import lab.italkutalk.data.chatRoom.ChatRoomPartnerStatusReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

class ChatRoomFragment : ObserverFragment() {

    private val getMsgList = ArrayList<ChatRoomMsgRes.Message>()
    private var firstVisible: Int = -1
    private lateinit var adapter: ChatRoomMsgAdapter
    private var topVisible: Int = 0
    private var loadMore = false
    private var dialType: Int = 1
    private var userID: String? = null
    private var hasNotice = true
    private var roomType = 0
    private val newGetMsgList = ArrayList<GetMsgListFlag>()
    private val checkBoxChecked = SetCheckBox(ArrayList(), ArrayList(), ArrayList())
    private var members: Array<ChatRoomDetailRes.Member>? = null

    private fun initList() {
        val isGroup = roomType == 4 || roomType == 5
        adapter = ChatRoomMsgAdapter(mActivity, newGetMsgList, isGroup, checkBoxChecked, object : ChatRoomMsgAdapter.MsgListener {

            override fun onMessage(position: Int) {
                // Guards against positions beyond the loaded messages; the adapter is backed by
                // newGetMsgList, so the two lists can differ in length.
                if (position >= getMsgList.size)
                    return
                // Types 9, 100 and 101 never get a long-press menu.
                if (getMsgList[position].type == 9 || getMsgList[position].type == 100 || getMsgList[position].type == 101)
                    return
                val message = getMsgList[position]
                val strings = ArrayList<String>()
                val showDialog: Int
                // The showDialog code (1 to 6) encodes sender and type, and must match the option
                // order in strings; any other combination gets no menu.
                if (message.sendID != userID && message.type == 1) { // 對方發出的訊息
                    strings.add(getString(R.string.copy))
                    strings.add(getString(R.string.delete))
                    strings.add(getString(R.string.transmit))
                    showDialog = 1
                } else if (message.sendID == userID && message.type == 2) { // 自己發出的圖片訊息
                    strings.add(getString(R.string.resend))
                    strings.add(getString(R.string.delete))
                    strings.add(getString(R.string.withdraw))
                    strings.add(getString(R.string.transmit))
                    showDialog = 2
                } else if (message.sendID != userID && message.type == 2) { // 對方發出的圖片訊息
                    strings.add(getString(R.string.delete))
                    strings.add(getString(R.string.transmit))
                    showDialog = 3
                } else if (message.sendID == userID && message.type == 1) { // 自己發出的訊息
                    strings.add(getString(R.string.copy))
                    strings.add(getString(R.string.delete))
                    strings.add(getString(R.string.withdraw))
                    strings.add(getString(R.string.transmit))
                    showDialog = 4
                } else if (message.sendID != userID && message.type == 6) { // 對方發出的圖片墙訊息
                    strings.add(getString(R.string.delete))
                    showDialog = 5
                } else if (message.sendID == userID && message.type == 6) { // 自己發出的圖片墙訊息
                    strings.add(getString(R.string.delete))
                    strings.add(getString(R.string.withdraw))
                    showDialog = 6
                } else {
                    return
                }

                // The options are built either way, but the menu stays hidden while messages are
                // being selected.
                if (!adapter.showCheckBox)
                    showListDialog(strings, position, showDialog)
            }

            override fun onPhoto(position: Int, language: String, number: Int) {
                if (adapter.showCheckBox)
                    return

                // number == -1 or an empty language means no sticker, so a type 6 message then
                // opens as an image using its text as the URL.
                if (newGetMsgList[position].list.type == 6 && language.isNotEmpty() && number != -1)
                    showStickerDialog(language, number)
                else
                    mActivity.startActivity(Intent(mActivity, AlbumActivity::class.java)
                            .putExtras(Bundle().apply { putString("Url", newGetMsgList[position].list.text) }))

            }

            override fun onHeadPicture(position: Int) {
                if (adapter.showCheckBox)
                    return
                showUserInfoDialog()
            }

            // Toggles selection by hash, so one message is never added twice.
            override fun onCheckbox(position: Int) {
                if (checkBoxChecked.hash.contains(newGetMsgList[position].list.hash)) {
                    val removeHash = checkBoxChecked.hash.indexOf(newGetMsgList[position].list.hash)
                    // hash, sendType and transitMessage are parallel lists; removing the same
                    // index from all three keeps them aligned.
                    checkBoxChecked.hash.removeAt(removeHash)
                    checkBoxChecked.sendType.removeAt(removeHash)
                    checkBoxChecked.transitMessage.removeAt(removeHash)
                } else {
                    checkBoxChecked.hash.add(newGetMsgList[position].list.hash)
                    checkBoxChecked.transitMessage.add(newGetMsgList[position].list.text)
                    checkBoxChecked.sendType.add(newGetMsgList[position].list.type)
                }
                adapter.notifyDataSetChanged()
            }

            override fun onVoice(position: Int, language: String, number: Int) {
                if (adapter.showCheckBox)
                    return
                if (newGetMsgList[position].list.type == 6 && language.isNotEmpty() && number != -1) {
                    if (!adapter.showCheckBox) {
                        // The 1-based number is shifted to a 0-based index, e.g. sticker 3 reads
                        // entry 2.
                        speakText(language, setSpeakTexture(language, number - 1))
                    }
                }
            }

            override fun onBackGround() {
                Method.hideKeyBoard(mActivity, ed_message)
                closeTexture()
            }

            override fun onResend(position: Int) {
                val string = ArrayList<String>()
                string.add(getString(R.string.resend))
                string.add(getString(R.string.delete))
                showResendDialog(string, position)
            }
        })
        listView.adapter = adapter

        adapter.withdraw_success_otherside = getString(R.string.withdraw_success_otherside)
        adapter.withdraw_success = getString(R.string.withdraw_success)

        listView.setOnTouchListener { _, _ ->
            if (listView.lastVisiblePosition >= listView.adapter.count - 1)
                tv_newMessage.visibility = View.GONE

            Method.hideKeyBoard(mActivity, ed_message)
            // Saves the first visible row and its pixel offset; firstVisible stays -1 until the
            // first touch.
            firstVisible = listView.firstVisiblePosition
            topVisible = if (listView.getChildAt(0) != null)
                listView.getChildAt(0).top
            else
                0
            // Near the top of the list: load older messages once
            if (listView.firstVisiblePosition < 10 && getMsgList.size != 0) {
                // loadMore is cleared before fetching, so further touches do nothing until the
                // scroll listener sets it again.
                if (loadMore) {
                    loadMore = false
                    getMsg(2)
                }
            }
            // Returning false lets the list keep handling the touch and scroll normally.
            false
        }

        listView.setOnScrollListener(ScrollListener(this))

    }

    fun initPanel() {
        val panelItems = ArrayList<PanelItem>()
        val typeArrayId = if (hasNotice) R.array.chatroom_panel_icon else R.array.chatroom_panel_icon_open_notice
        val panelTypeArr = resources.obtainTypedArray(typeArrayId)
        val typeNameId = if (hasNotice) R.array.chatroom_panel_title else R.array.chatroom_panel_title_open_notice
        // Icon and title arrays are picked together from hasNotice; titles are indexed by icon
        // count, so each title array must be at least as long as its icon array.
        val panelNameArr = resources.getStringArray(typeNameId)

        (0 until panelTypeArr.length()).mapTo(panelItems) {
            val panelIcon = panelTypeArr.getResourceId(it, 0)
            val panelName = panelNameArr[it]
            PanelItem(panelIcon, panelName)
        }

        // One column per item keeps the panel in a single row.
        gridView.numColumns = panelTypeArr.length()
        gridView.adapter = ChatRoomPanelAdapter(panelItems)
        // The TypedArray is recycled only after its length and resource IDs are read.
        panelTypeArr.recycle()
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            when (position) {
                FUN_PHONE -> {
                    // Calls do nothing until room members have loaded.
                    if (members != null) {
                        dialType = 0
                        if (roomType == 4) {
                            // Room type 4 checks the first member who is not the current user; if
                            // there is none, nothing happens.
                            val member = members!!.firstOrNull { it.userID != userID }
                            val partnerID = member?.userID
                            if (partnerID != null) {
                                DialogManager.getInstance().showLoading(mActivity)
                                DataManager.getInstance().doChatRoomPartnerStatus(ChatRoomPartnerStatusReq(partnerID))
                            }
                        } else
                            showPhoneCallList()
                    }
                }
                FUN_PHOTO -> {
                    // Request code 6 identifies the crop result, and crops smaller than 100x100
                    // are not allowed.
                    context?.let { context -> startActivityForResult(CropImage.activity().setInitialCropWindowPaddingRatio(0f).setMinCropResultSize(100, 100).getIntent(context), 6) }
                }
                FUN_NOTIFY -> {
                    // Sends the opposite of the current state; hasNotice is not changed here.
                    DataManager.getInstance().doChatRoomNoticeSet(ChatRoomNoticeSetReq(roomID, !hasNotice))
                }
            }
        }
    }

    companion object {
        private const val FUN_PHONE = 0
        private const val FUN_PHOTO = 1
        private const val FUN_NOTIFY = 2
    }

    private class ScrollListener(fragment: ChatRoomFragment) : AbsListView.OnScrollListener {

        /**
         * A weak reference keeps the list listener from holding the fragment alive.
         */
        private val fragmentReference: WeakReference<ChatRoomFragment> = WeakReference(fragment)
        private var currentFirstVisibleItem: Int = 0
        private var currentVisibleItemCount: Int = 0
        private var currentScrollState = 0

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            this.currentFirstVisibleItem = firstVisibleItem
            this.currentVisibleItemCount = visibleItemCount
        }

        /**
         * Idle state alone is not enough; at least one row must be visible.
         */
        private fun isScrollCompleted() = (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)

        override fun onScrollStateChanged(p0: AbsListView, p1: Int) {
            this.currentScrollState = p1
            fragmentReference.get()?.let {
                // Loading older messages is enabled only when exactly 20 messages are held,
                // scrolling has stopped, and the first row is at the top.
                if (it.getMsgList.size == 20) {
                    if (this.isScrollCompleted()) {
                        if (this.currentFirstVisibleItem == 0) {
                            it.loadMore = true
                        }
                    }
                }
            }
        }
    }


}
