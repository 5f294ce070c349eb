package lab.italkutalk.fragment.chat.chatRoom

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.util.Timer
import java.util.TimerTask
import lab.italkutalk.R
import lab.italkutalk.adapter.ChatRoomMsgAdapter
import lab.italkutalk.adapter.TextureSelectAdapter
import lab.italkutalk.data.chatRoom.ChatRoomDetailReq
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.aws.Uploader

/**
 * Chat room screen. Room settings come from the fragment arguments, and roomStatus switches the
 * page between normal, search and forward modes.
 */
class ChatRoomFragment : ObserverFragment() {
    private var lastVisible = 0
    var setTexture = true

    lateinit var userID: String
    private lateinit var userName: String
    private lateinit var userPhoto: String

    // 對方
    var name = ""
    var nickName = ""
    var headPicture = ""
    var friendID = ""

    lateinit var roomID: String
    lateinit var compareManager: StringCompareManager
    lateinit var recognizer: SpeechRecognizerManager
    lateinit var ttsManager: TextToSpeechManager

    private lateinit var cbMgr: ClipboardManager

    private var lastClassTime = 0L
    private var vWidth = 0

    var unReadNum = 0
    var roomType = 0  // 1:1對1, 2:多人, 3:課程, 4:固定廣播
    private var dialType = 1 // dialType 1:retrofit, 2: 連撥電話

    private var isVideoLearn = false // 影片連結中
    private var isWithdraw = false       // 1對1已解除
    private var isTeacher = false        // 課程身份
    var isAllow = false               // admin身份

    var lastMessage = ""
    var lastType = 1         // 1:text 2:img

    // msg
    private var isRated = true           // 老師評語 判斷當前使用者是否有給評分
    var newGetMsgList = ArrayList<GetMsgListFlag>()
    val getMsgList = ArrayList<ChatRoomMsgRes.Message>()
    val sentMsgList = HashMap<String, ChatRoomMsgRes.Message>()
    private lateinit var adapter: ChatRoomMsgAdapter
    var firstRunUnRead = 0                  // 首次開啟聊天室 戳記有幾筆未讀訊息
    private var unReadTag = 0               // 頭像、名稱 標記使用
    var unReadPosition = 0

    var firstVisible = -1
    var topVisible = 0
    var totalItemSize = 0
    var getMsgListOldSize = 0
    var hasNotice = true         // 遠端推播過來，判斷是否開啟一次性notice
    var newMessage = false       // 是否有新訊息
    var searchMsgRun = false     // 訊息搜尋 等待game over
    var searchMsgHash = ""       // 搜尋訊息
    var limit = 0                // 讀取筆數上限
    var loadMore = false         // 讀取更多
    var afterLoad = true
    var isBottom = true
    private var onBack = true

    var roomStatus = 0     // 頁面狀態 0:正常 1:搜尋 2:轉傳
    var keyboardType = 0    // 鍵盤類型  0:kb 1:sticky 2:texture

    private var isLocationSend = false
    private var isChineseSimple = false

    private var itut_sticker_ko: TypedArray? = null
    private var itut_sticker_en: TypedArray? = null
    private var itut_sticker_ja: TypedArray? = null
    private var itut_sticker_vi: TypedArray? = null
    private var itut_sticker_zh: TypedArray? = null
    private var itut_sticker_ru: TypedArray? = null
    private var itut_sticker_fr: TypedArray? = null
    private var itut_sticker_de: TypedArray? = null
    private var itut_sticker_es: TypedArray? = null
    private var stickerLanguageCode = 0
    private var recentlyUsedStickers = ArrayList<String>()
    private lateinit var members: Array<ChatRoomDetailRes.Member>
    var isMember = false      // appLobby 是否開啟官方帳號
    private var stickerCaption = ""
    private var stickerCaptionTranslation = ""
    var isDelete = false

    interface CallbackListener {                                   // (頁面切換後) 回傳 句型、通知
        fun practicePosition(type: Int, msg: String, roomID: String)
    }

    private lateinit var callbackListener: CallbackListener

    var textureStatus = false
    private var textureArray: TypedArray? = null
    private var texture = ArrayList<Int>()
    var textureType = "rc"
    private var textureLanguageArray = ArrayList<String>()
    private var adapter2: TextureSelectAdapter? = null             // 句型選擇
    var textureUrl = ""

    //句型練習
    private var captionPractice = ""

    //錄音
    private var isRecording = false

    /**
     * Three parallel lists kept in step, one entry per selected message. closeTransmit clears all
     * three together.
     */
    private val checkBoxChecked = SetCheckBox(ArrayList(), ArrayList(), ArrayList()) //messageHash,type,msg 暫存 (訊息轉傳)

    private var img_speaker: ImageView? = null
    private var img_record: ImageView? = null
    private var img_collection: ImageView? = null
    private var isCollection = false
    private var img_star: ImageView? = null
    private var tv_result: TextView? = null
    private var tv_correct_result: TextView? = null
    private var tv_rate: TextView? = null
    private var tv_recording: TextView? = null

    //重送
    var resendMsg = ArrayList<GetMsgListFlag>()

    fun setCallbackListener(l: CallbackListener) {
        callbackListener = l
    }

    /**
     * Receives upload state for a cropped photo. On success it sends the uploaded url as a type 2
     * (image) message.
     */
    inner class PhotoUploadListener(context: Context) : Uploader.Companion.UploadListener(context), TransferListener {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)

            // Upload callbacks can arrive after the fragment is detached, and getString would then
            // throw, so those late events are dropped.
            if (!isAdded) return
            when (newState) {
                TransferState.COMPLETED -> {
                    sendMsg(2, url)
                }
                TransferState.FAILED -> {
                    Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
                }
                else -> {
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 6 is the crop result. A null intent means there is nothing to read, so it
        // returns before the network check.
        if (requestCode == 6) {
            if (data == null) {
                return
            }
            if (!mActivity.getNetwork()) {
                Toast.makeText(mActivity, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
                return
            }
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // Upload
                val filePath = result.uri.path
                val file = File(filePath)
                val fileLength = file.length()  // bytes
                // Accepts 1 to 15,728,640 bytes (1024 * 1024 * 15). An empty or unreadable file
                // reports length 0 and is rejected as well.
                if (1 > fileLength || 1024 * 1024 * 15 < fileLength) {   // 1 byte~15MB
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show()
                } else {
                    Uploader.beginUpload(mActivity, result.uri, PhotoUploadListener(mActivity))
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mActivity, getString(R.string.cutting_failure) + ": " + result.error, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 10) {
            // Non-daemon timer thread. After 500 ms it reloads messages with getMsg(1) on that
            // thread, not the main thread.
            val callingBackTimer = Timer("CallingBack", false)
            callingBackTimer.schedule(object : TimerTask() {
                override fun run() {
                    getMsg(1)
                }
            }, 500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments are absent, roomID is never assigned and the first read of it below throws.
        arguments?.let {
            roomID = it.getString("RoomID") ?: ""
            roomType = it.getInt("RoomType")
            isVideoLearn = it.getBoolean("VideoLearn")
            dialType = it.getInt("DialType")
            unReadNum = it.getInt("UnReadNum")
            // Course-only values are read only for room type 3. Other rooms keep the field
            // defaults (isRated true, isTeacher false, lastClassTime 0).
            if (roomType == 3) {
                isRated = it.getBoolean("IsRated")
                isTeacher = it.getBoolean("IsTeacher")
                lastClassTime = it.getLong("LastClassTime")
            }
        }

        val sp = DataManager.getInstance().sp
        userID = sp?.userID ?: ""
        userName = sp?.name ?: ""
        userPhoto = sp?.photo ?: ""
        isAllow = sp?.adAllow ?: false

        // The list is cleared before it is refilled, so a repeated callback does not duplicate
        // entries.
        DataManager.getInstance().getAllResendMessage(roomID) {
            resendMsg.clear()
            it.forEach {
                resendMsg.add(GetMsgListFlag(Gson().fromJson(it.json, ChatRoomMsgRes.Message::class.java), false, !it.isResend, it.isResend))
            }
        }
        cbMgr = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Screen width in pixels, cached once at creation.
        val dm = DisplayMetrics()
        mActivity.windowManager.defaultDisplay.getMetrics(dm)
        vWidth = dm.widthPixels
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chatroom, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initList()
        initPanel()
        setListen()
        setTexture()
        setActionBar()

        // This local array shadows the isMember field and leaves that field unchanged. A matching
        // user ID only turns isAllow on and never turns it off.
        val isMember = arrayOf("71D7F77EF10DB9DD99D9033740F0BF9457E6DFB3", "E315AA9768AE6F603A922BCDD9C27C937AB0F382",
                "1B2E51E54DDA363608EABAA842DABA8AE05C9F3D", "1E458908E357755D293DB8768FB28FB635FA580F", "718F6F1F44113AAE30F88004117A847442CAF325")
        if (isMember.contains(DataManager.getInstance().sp?.userID))
            isAllow = true

        // The locally stored detail and record are requested before the server call, so cached
        // content can be shown while the network request runs.
        DataManager.getInstance().getLocalDataByID(ChatRoomDetailRes::class.java, roomID)
        DataManager.getInstance().getChatRoomRecord(roomID)
        DataManager.getInstance().doChatRoomDetail(ChatRoomDetailReq(roomID, roomType))

        //API-檢查會員試用狀態
        DataManager.getInstance().getLocalData2(InAppPayMemberRes::class.java)
        DataManager.getInstance().doInAppPayMember(InAppPayMemberReq(false))
    }

    // 關閉搜尋頁
    fun searchFragClose() {
        // 頁面狀態 0:正常 1:搜尋 2:轉傳
        roomStatus = 0
        // The keyboard is hidden while the search field is still in the view tree, before its
        // container is set to GONE.
        Method.hideKeyBoard(mActivity, requireView().findViewById(R.id.ed_message_search))
        requireView().findViewById<ConstraintLayout>(R.id.cl_msg_search).visibility = View.GONE
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
        // Restores the bottom panel to match the active input. Type 0 (plain keyboard) leaves the
        // panel as it is.
        when (keyboardType) {
            1 -> requireView().findViewById<LinearLayout>(R.id.panelLayout).visibility = View.GONE
            2 -> requireView().findViewById<LinearLayout>(R.id.panelLayout).visibility = View.VISIBLE
        }
    }


    // 關閉轉傳頁
    fun closeTransmit() {
        // 頁面狀態 0:正常 1:搜尋 2:轉傳
        roomStatus = 0
        requireView().findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.search)
        requireView().findViewById<ConstraintLayout>(R.id.cl_btn).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
        // Checkboxes are hidden and all selections cleared before the full refresh, so rows redraw
        // without leftover checks.
        adapter.setShowCheckBox(false)

        // All three lists are cleared together to keep them parallel.
        checkBoxChecked.hash.clear()
        checkBoxChecked.sendType.clear()
        checkBoxChecked.transitMessage.clear()
        adapter.notifyDataSetChanged()
    }

    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.search)
    }


}
