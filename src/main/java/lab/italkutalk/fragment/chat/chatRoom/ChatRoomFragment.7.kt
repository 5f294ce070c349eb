package lab.italkutalk.fragment.chat.chatRoom

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import lab.italkutalk.R
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.adapter.ChatRoomMsgAdapter
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgDeleteReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgWithdrawReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.personal.HomePageFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.SizeChangeListView

class ChatRoomFragment : ObserverFragment() {

    private var isLocationSend = false
    /**
     * 0 means no message request has set it yet. getMsg sets it to -1 or 20.
     */
    var limit = 0
    var newGetMsgList = java.util.ArrayList<GetMsgListFlag>()

    val getMsgList = ArrayList<ChatRoomMsgRes.Message>()

    //為true時在onStart重新取得訊息
    private var onBack = true
    //點到轉傳後用來儲存要轉傳的訊息
    private val checkBoxChecked: SetCheckBox =
        SetCheckBox(ArrayList(), ArrayList(), ArrayList())

    //選取轉傳訊息時設為3
    private var roomStatus = 0

    var nickName = ""


    //已送出但尚未在server回傳的訊息中確認的訊息
    var resendMsg = ArrayList<GetMsgListFlag>()


    lateinit var adapter: ChatRoomMsgAdapter
    private lateinit var cbMgr: ClipboardManager

    lateinit var userID:String
    private lateinit var userName:String
    private lateinit var userPhoto:String
    lateinit var roomID:String
    var friendID = ""
    var name = ""
    var headPicture = ""
    // 此屬性用於代表目前聊天室有幾筆未讀訊息
    var unReadNum = 0

    // 此屬性用來宣告聊天室類型
    var roomType = 0
    lateinit var callbackListener: CallbackListener
    var lastMessage = ""
    var lastType = 1



    interface CallbackListener{
        fun practicePosition(type:Int, msg:String, roomID:String)
    }





    /**
     * The pressed message starts out selected. The three lists in checkBoxChecked are filled
     * together, so one index gives the hash, text and type of the same message.
     */
    private fun showTransit(position: Int) {
        view!!.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE
        Method.hideKeyBoard(mActivity as AppCompatActivity)
        checkBoxChecked.hash.add(newGetMsgList[position].list.hash)
        checkBoxChecked.transitMessage.add(newGetMsgList[position].list.text)
        checkBoxChecked.sendType.add(newGetMsgList[position].list.type)
        adapter.apply {
            this.isShowCheckBox = true
            notifyDataSetChanged()
        }
        closeTexture()

        view!!.findViewById<ConstraintLayout>(R.id.cl_btn).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.linearLayout).visibility = View.INVISIBLE
        view!!.findViewById<LinearLayout>(R.id.panelLayout).visibility = View.GONE
        view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.visibility = View.GONE
        // 3 marks forward-selection mode.
        roomStatus = 3
    }

    private fun copyText(text: String) {
        val clipData = ClipData.newPlainText("copiedText", text)
        cbMgr.setPrimaryClip(clipData)
    }

    /**
     * Each pending resend whose hash and text both match a message in getMsgList is confirmed, so
     * its stored copy is deleted by room, sendTime and text. Unmatched entries are kept, and the
     * list is rebuilt instead of removing items while iterating.
     */
    fun checkMsg(){
        //已出現在getMsgList中的重送訊息就從暫存刪除，其餘保留
        val tempList = ArrayList<GetMsgListFlag>()
        for ((index,value) in resendMsg.withIndex()){
            //resendMsg資料確認時有沒有在res裡
            var find = false
            //檢查是否已收到請求成功的ChatRoomMsgRes並刪除暫存的資訊
            for (getMsgListContent in getMsgList){
                if (getMsgListContent.hash == value.list.hash && getMsgListContent.text == value.list.text){
                    find = true
                    break
                }
            }
            if (find){
                DataManager.getInstance().deleteResendMessage(roomID, value.list.sendTime, value.list.text)
            } else {
                tempList.add(resendMsg[index])
            }
        }
        resendMsg.clear()
        resendMsg.addAll(tempList)
    }

    private fun showDeleteDialog(position: Int) {
        // The hash is read from newGetMsgList when the confirm button is pressed, not when the
        // dialog opens.
        DialogManager.getInstance().showMessage(mActivity!!, getString(R.string.delete_message),
                true)?.setOnClickListener {
            DialogManager.getInstance().cancelDialog()

            DataManager.getInstance().doChatRoomMsgDelete(
                    ChatRoomMsgDeleteReq(
                            roomID,
                            newGetMsgList[position].list.hash
                    )
            )
        }
    }

    private fun showWithdrawDialog(position: Int) {
        // The hash is read from newGetMsgList when the confirm button is pressed, not when the
        // dialog opens.
        DialogManager.getInstance().showMessage(mActivity!!, getString(R.string.withdraw_message),
                true)?.setOnClickListener {
            DialogManager.getInstance().cancelDialog()

            DataManager.getInstance().doChatRoomMsgWithdraw(
                    ChatRoomMsgWithdrawReq(
                            roomID,
                            newGetMsgList[position].list.hash
                    )
            )
        }
    }


    fun showMemberOrNot(){
        DialogManager.getInstance().showCustom(mActivity!!, R.layout.dialog_member_ornot, true)?.apply {
            val viewSubscribe = this.findViewById<TextView>(R.id.tv_subscribe)
            val viewNoNeed = this.findViewById<TextView>(R.id.tv_noNeed)

            viewSubscribe.setOnClickListener{
                DialogManager.getInstance().dismissAll()
                val bundle = Bundle().apply {
                    putInt("AdCount", -1)
                    putInt("TotalCount", 0)
                    putInt("Mode", 0)
                }
                startActivityForResult(Intent(mActivity, InAppPayActivity::class.java).putExtras(bundle), 0)
            }

            viewNoNeed.setOnClickListener {
                DialogManager.getInstance().cancelDialog()
            }
        }
    }


    //顯示頭像和暱稱
    private fun showUserInfoDialog() {
        DialogManager.getInstance().showCustom(mActivity!!, R.layout.dialog_nickname, false)?.apply {
            val circleImageView = this.findViewById<ImageView>(R.id.circleImageView)
            val img_exit = this.findViewById<ImageView>(R.id.img_exit)
            val tv_userName = this.findViewById<TextView>(R.id.tv_userName)
            val img_change = this.findViewById<ImageView>(R.id.img_change)
            val tv_home = this.findViewById<TextView>(R.id.tv_home)

            // An empty nickname falls back to name, and that value is kept in nickName afterwards.
            if(nickName.isEmpty()){
                nickName = name
            }
            tv_userName.text = nickName

            if (headPicture.isEmpty()){
                circleImageView.setImageResource(R.drawable.person3)
            }else{
                AsyncImageLoader.loadImage(circleImageView, headPicture)
            }


            img_change.setOnClickListener{
                showEditNickNameDialog()
            }

            tv_userName.setOnClickListener {
                showEditNickNameDialog()
            }

            tv_home.setOnClickListener {
                DialogManager.getInstance().cancelDialog()

                // roomType 4 opens the home page in mode 1, 5 in mode 0, and any other type in
                // mode 2.
                val mode: Int = when (roomType) {
                    4 -> 1
                    5 -> 0
                    else -> 2
                }

                val bundle = Bundle().apply {
                    putString("UserID", friendID)
                    putInt("Mode",mode)
                }

                Method.switchTo(this@ChatRoomFragment.mActivity as AppCompatActivity, HomePageFragment(), bundle)
            }

            img_exit.setOnClickListener {
                DialogManager.getInstance().cancelDialog()
            }

        }
    }


    //修改暱稱
    private fun showEditNickNameDialog() {
        DialogManager.getInstance().showCustom(mActivity!!, R.layout.dialog_nickname_set, true)?.apply {
            val ed_setNickName = this.findViewById<EditText>(R.id.ed_setNickName)
            val btn_save = this.findViewById<Button>(R.id.btn_save)
            val img_clear = this.findViewById<ImageView>(R.id.img_exit)
            val tv_maxSize = this.findViewById<TextView>(R.id.tv_maxSize)

            ed_setNickName.setText(nickName)
            ed_setNickName.hint = name

            ed_setNickName.hasFocus()
            // The counter shows the current length against 20 and is refreshed after every edit.
            tv_maxSize.text = "${ed_setNickName.length()}/20"


            if(ed_setNickName.text.isEmpty()){
                img_clear.visibility = View.GONE
            }else{
                img_clear.visibility = View.VISIBLE
            }

            ed_setNickName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    tv_maxSize.text = "${ed_setNickName.length()}/20"
                    if(ed_setNickName.text.isEmpty()){
                        img_clear.visibility = View.GONE
                    }else{
                        img_clear.visibility = View.VISIBLE
                    }
                }
            })

            btn_save.setOnClickListener {
                // An empty nickname can be saved, and the info dialog then shows name again.
                nickName = ed_setNickName.text.toString()
                DialogManager.getInstance().cancelDialog()
            }

            img_clear.setOnClickListener {
                ed_setNickName.setText("")
            }
        }
    }


    private fun getMsg(status: Int){
        // 取得歷史訊息
        var mStatus = status
        // With zero or one message there is no older page to ask for, so the request falls back to
        // status 0, and getMsgList[0] is never read from an empty list.
        if(getMsgList.size <= 1)
            mStatus = 0

        // The oldest loaded message is the anchor. For example, with status 2 and five loaded
        // messages, lastHash is getMsgList[0].hash and limit is 20.
        val lastHash: String = if(mStatus != 0){
            getMsgList[0].hash
        }else{
            ""
        }

        // Status 1 sends limit -1. Every other status asks for 20. This also moves limit off 0,
        // which onStart checks.
        limit = if(mStatus == 1){
            -1
        }else{
            20
        }

        var sendData = ChatRoomMsgReq(
                roomID,
                roomType,
                mStatus,
                lastHash,
                limit,
                true
                )
        DataManager.getInstance().doChatRoomMsg(sendData)
    }




    private fun sendMsg(type: Int, msg : String, resendOldTime: Long=0, isResend: Boolean=false){
        // Only plain spaces are stripped for this check, so a message of tabs or newlines is still
        // sent.
        if (msg.replace(" ","").isEmpty()) return

        isLocationSend = true


        //取得現在時間，當作其hash、sendTime
        val sendTime = System.currentTimeMillis().toString()
        view!!.findViewById<TextView>(R.id.tv_newMessage).visibility = View.GONE

        //新增Message物件
        val sendMessage = ChatRoomMsgRes.Message(
                sendTime,
                userID,
                userName,
                userPhoto,
                sendTime.toLong(),
                type,
                1,
                0,
                0,
                0,
                0,
                msg,
                arrayOf()
        )

        // callbackListener is lateinit, so it is checked before use. It reports the last message
        // in getMsgList, and the message being sent is not added there.
        if (this::callbackListener.isInitialized){
            if(getMsgList.size > 0){
                lastMessage = getMsgList[getMsgList.size-1].text
                lastType = getMsgList[getMsgList.size-1].type
                callbackListener.practicePosition(lastType,lastMessage,roomID)
            }
        }

        //確認這筆資訊是否是重寄訊息，搜尋newGetMsgList

        if(isResend){
            // A resent message is found by its old sendTime and text, then flagged as new and no
            // longer pending resend.
            val newMsg = newGetMsgList.firstOrNull { it.list.sendTime == resendOldTime && it.list.text == msg }
            if(newMsg != null){
                newMsg.apply {
                    this.newMsg = true
                    this.resend = false
                }
            }

            var msgStr = Gson().toJson(sendMessage)
            // The stored copy is re-keyed from the old time to the new one and its JSON replaced.
            DataManager.getInstance().updateResendMessage(
                    roomID,
                    resendOldTime,
                    msg,
                    sendTime.toLong(),
                    msgStr
            )
            // The pending entry gets the new sendTime so that checkMsg deletes the stored record
            // under the key it now has. Its hash is left unchanged.
            val msgResend = resendMsg.firstOrNull { it.list.sendTime == resendOldTime && it.list.text == msg }
            if(msgResend != null){
                msgResend.apply {
                    this.list.sendTime = sendTime.toLong()
                }
            }
        }else{
            // The same object goes into newGetMsgList and resendMsg, so a flag change in one shows
            // in the other. It is stored locally before the send request is made.
            val msgGetMsgListFlag = GetMsgListFlag(sendMessage, false, true, false)
            newGetMsgList.add(msgGetMsgListFlag)
            var msgStr = Gson().toJson(sendMessage)
            DataManager.getInstance().setResendMessage(
                    roomID,
                    sendTime.toLong(),
                    msg,
                    msgStr
            )
            resendMsg.add(msgGetMsgListFlag)
        }
        adapter.notifyDataSetChanged()
        // setSelection is posted so it runs after the list view has taken the new data, scrolling
        // to the last row.
        view!!.findViewById<SizeChangeListView>(R.id.listView).post {
            view!!.findViewById<SizeChangeListView>(R.id.listView).setSelection(
                adapter.count - 1
            )
        }
        // Only type 1 clears the input field.
        if (type == 1){
            view!!.findViewById<EditText>(R.id.ed_message).setText("")
        }

        //-------------------------------------分隔線-------------------------------------//

        //發送到server
        var sendData = ChatRoomMsgSendReq(
                roomID,
                msg,
                sendTime,
                type
        )
        DataManager.getInstance().doChatRoomMsgSend(sendData)
    }




    override fun onStart() {
        super.onStart()
        // 設定目前聊天室的通知ID
        DataManager.getInstance().setNotifyID(roomID)

        // Only before any fetch has set limit, and only with more than 20 unread, the first load
        // covers all unread plus 20. For example, 35 unread gives limit 55. Otherwise getMsg(1)
        // runs once per onBack.
        if(this.limit == 0 && this.unReadNum >20){
            this.limit = this.unReadNum + 20
            // 順偏抓取此聊天室訊息
            var sendData = ChatRoomMsgReq(
                    roomID,
                    roomType,
                    0,
                    "",
                    limit,
                    true
            )
            DataManager.getInstance().doChatRoomMsg(sendData)
        }else{
            if (onBack){
                getMsg(1)
                onBack = false
            }
        }
        DataManager.getInstance().getLocalDataByID(ChatRoomDetailRes::class.java, roomID)

    }

}
