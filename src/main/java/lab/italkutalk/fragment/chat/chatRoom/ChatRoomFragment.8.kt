package lab.italkutalk.fragment.chat.chatRoom

import android.widget.EditText
import android.widget.Toast
import java.util.Observable
import lab.italkutalk.R
import lab.italkutalk.adapter.ChatRoomMsgAdapter
import lab.italkutalk.data.ErrorMsg
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.chatRoom.ChatRoomDetailReq
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgCheckRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgDeleteRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgWithdrawRes
import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditRes
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetRes
import lab.italkutalk.data.chatRoom.ChatRoomPartnerStatusRes
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.database.ChatMessage
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_CAMERA
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.SizeChangeListView

class ChatRoomFragment : ObserverFragment() {
    /**
     * -1 means no position has been read from the list yet.
     */
    private var firstVisible = -1
    private var lastVisible = 0
    private var topVisible = 0
    private var hasNotice = true
    lateinit var ttsManager: TextToSpeechManager
    private var stickerLanguageCode = 0

    private var stickerCaption = ""
    private lateinit var roomID: String
    private var roomType: Int = 0
    private lateinit var members: Array<ChatRoomDetailRes.Member>
    private val getMsgList = ArrayList<ChatRoomMsgRes.Message>()
    /**
     * Keyed by the hash string that a send response echoes back.
     */
    private val sentMsgList = HashMap<String, ChatRoomMsgRes.Message>()
    private var newGetMsgList = ArrayList<GetMsgListFlag>()
    private lateinit var adapter: ChatRoomMsgAdapter
    private var isWithdraw: Boolean = false
    private var isDelete: Boolean = false
    private var newMessage: Boolean = false
    /**
     * These are pending outgoing messages, matched to responses by sendTime and text.
     */
    private var resendMsg = ArrayList<GetMsgListFlag>()
    private var isCollection = false
    private var isMember = false
    private var isVideoLearn = false

    /**
     * Responses arrive through Observable notifications, so every view change below is posted with
     * runOnUiThread. Responses for another roomID or roomType are dropped.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is ChatRoomDetailRes) {
            if (arg.status == 0) {
                if (arg.result.roomID == roomID && arg.result.roomType == roomType) {
                    mActivity.runOnUiThread(update1(arg))
                }
            }
        } else if (arg is ChatRoomPartnerStatusRes) {
            mActivity.runOnUiThread {
                DialogManager.getInstance().cancelLoading()
                when (arg.status) {
                    0 -> when (arg.result.mode) {
                        // isVideoLearn is cleared before asking for permissions, so a later status
                        // response opens the call list instead of starting video again.
                        1 -> if (isVideoLearn) {
                            isVideoLearn = false
                            val m = arrayOf(PERMISSION_RECORD_AUDIO, PERMISSION_CAMERA)
                            // If permissions are not granted yet, nothing starts here. A video
                            // session is started for every member except the current user.
                            if (Method.requestPermission(mActivity, *m)) {
                                for (member in members) {
                                    if (member.userID != userID) {
                                        doVideoLearn(member)
                                    }
                                }
                            }
                        } else {
                            showPhoneCallList()
                        }
                        else -> {
                            isVideoLearn = false
                            Toast.makeText(mActivity, getString(R.string.partner_learn_status_not_learn), Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> isVideoLearn = false
                }
            }
        } else if (arg is ChatRoomMsgRes) {
            if (arg.status == 0) {
                if (arg.result?.roomID == roomID && arg.result.type == roomType) {
                    // The scroll position is read before the list changes, so the update lambda
                    // can restore it.
                    val listView = view!!.findViewById<SizeChangeListView>(R.id.listView) ?: return
                    firstVisible = listView.firstVisiblePosition
                    lastVisible = listView.lastVisiblePosition
                    topVisible = if (listView.getChildAt(0) != null) listView.getChildAt(0).top else 0
                    val canScroll = lastVisible < adapter.count
                    val length = arg.result.message.size
                    mActivity.runOnUiThread(updateLambda1(length, listView, canScroll, arg))
                }
            }
        } else if (arg is ChatRoomMsgWithdrawRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    isWithdraw = true
                    getMsg(1)
                }
            }
        } else if (arg is ChatRoomMsgDeleteRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    Toast.makeText(mActivity, getString(R.string.delete_success), Toast.LENGTH_SHORT).show()
                    isDelete = true
                    getMsg(1)
                }
            }
        } else if (arg is ChatRoomMsgSendRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    // Find the pending resend whose send time and text match the confirmed message
                    var index = -1
                    for ((i, getMsgListFlag) in resendMsg.withIndex()) {
                        val hash = getMsgListFlag.list.sendTime
                        val checkHash = arg.result?.hash
                        // The hash comes back as a string and is compared with the local sendTime,
                        // so toLong throws NumberFormatException if it is not numeric. With no
                        // break, the last matching entry wins.
                        if (checkHash != null && hash == checkHash.toLong() && getMsgListFlag.list.text == arg.result.message)
                            index = i
                    }
                    if (index != -1) {
                        getMsgList.add(resendMsg[index].list)
                        resendMsg.removeAt(index)
                    }
                    // The list is rebuilt as confirmed messages followed by pending resends, so
                    // unconfirmed messages always stay at the end.
                    newGetMsgList.clear()
                    getMsgList.forEach {
                        newGetMsgList.add(GetMsgListFlag(it))
                    }
                    newGetMsgList.addAll(resendMsg)
                    adapter.notifyDataSetChanged()
                    // sentMsgList is keyed by the same hash string, so the confirmed entry is
                    // dropped here.
                    arg.result?.hash?.let { sentMsgList.remove(it) }
                    getMsg(1)
                }
            }
        } else if (arg is ChatRoomMsgSendReq) {
            mActivity.runOnUiThread {
                // The request comes back unanswered. Only the first entry with the same sendTime
                // and text is switched from new to resend state.
                newGetMsgList.firstOrNull { it.list.sendTime == arg.hash.toLong() && it.list.text == arg.message }?.let {
                    it.isNewMsg = false
                    it.isResend = true
                }
                adapter.notifyDataSetChanged()
            }
        } else if (arg is ChatRoomMsgCheckRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    arg.result?.message?.let { messages ->
                        messages.forEach { msg ->
                            if (msg.isSended) {
                                // Each confirmed message removes at most one pending copy, so a
                                // duplicate with the same time and text stays pending.
                                resendMsg.firstOrNull { it.list.sendTime == msg.sendTime.toLong() && it.list.text == msg.content }?.let {
                                    resendMsg.remove(
                                        it
                                    )
                                }
                            }
                        }
                        // This rebuild matches the one after a send confirmation: confirmed
                        // messages first, then whatever is still pending.
                        newGetMsgList.clear()
                        getMsgList.forEach {
                            newGetMsgList.add(GetMsgListFlag(it))
                        }
                        newGetMsgList.addAll(resendMsg)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        } else if (arg is ChatRoomNoticeSetRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    hasNotice = arg.result.hasNotice
                    initPanel()
                }
            }
        } else if (arg is ChatMessage) {
            if (arg.id == roomID) {
                mActivity.runOnUiThread {
                    // This restores the draft saved in onStop for this roomID and puts the cursor
                    // at its end. A null field gives position 0.
                    view!!.findViewById<EditText>(R.id.ed_message)?.setText(arg.record)
                    view!!.findViewById<EditText>(R.id.ed_message)?.setSelection(view!!.findViewById<EditText>(R.id.ed_message)?.length() ?: 0)
                }
            }
        } else if (arg is ChatRoomMsgSearchRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread(update11(arg))
            }
        } else if (arg is ChatRoomNickNameEditRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    DialogManager.getInstance().dismissAll()
                    // After a nickname edit, the room detail is requested again so member names
                    // refresh.
                    DataManager.getInstance().doChatRoomDetail(ChatRoomDetailReq(roomID, roomType))
                    Toast.makeText(mActivity, getString(R.string.success_modify), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (arg is StudyCollectionCheckRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    isCollection = arg.result.isAdded
                    setCollection(mode = 0)
                }
            }
        } else if (arg is InAppPayMemberRes) {
            if (arg.status == 0) {
                isMember = arg.result.isMember
            }
        } else if (arg is NotifyMsg) {
            // Both modes refresh the messages for this room, but only 101 sets newMessage.
            if (arg.mode == 101 || arg.mode == 102) {
                if (arg.roomID == roomID && arg.roomType == roomType) {
                    if (arg.mode == 101) newMessage = true
                    getMsg(1)
                }
            }
        } else if (arg is ErrorMsg) {
            mActivity.runOnUiThread {
                // Any error cancels a pending video request, so a later partner status cannot
                // start one.
                isVideoLearn = false
                Toast.makeText(mActivity, arg.msg, Toast.LENGTH_SHORT).show()
            }
        } else if (arg is LocalData) {
            when (arg.res) {
                is ChatRoomDetailRes -> {
                    if (arg.res.status == 0) {
                        if (arg.res.result.roomID == roomID && arg.res.result.roomType == roomType) {
                            mActivity.runOnUiThread(update15(arg))
                        }
                    }
                }
                is InAppPayMemberRes -> {
                    if (arg.res.status == 0) {
                        isMember = arg.res.result.isMember
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Method.hideKeyBoard(mActivity)
        DataManager.getInstance().setNotifyID("")
        // The typed text is stored per roomID and is sent back later as a ChatMessage to refill
        // the field.
        DataManager.getInstance().recordMessage(roomID, view!!.findViewById<EditText>(R.id.ed_message)!!.text.toString())
        setCollection(mode = 1, caption = stickerCaption, languageCode = stickerLanguageCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        System.gc()
        // ttsManager is lateinit, and reading it before assignment throws
        // UninitializedPropertyAccessException.
        if (this::ttsManager.isInitialized) {
            ttsManager.releaseSpeaker()
        }
    }
}
