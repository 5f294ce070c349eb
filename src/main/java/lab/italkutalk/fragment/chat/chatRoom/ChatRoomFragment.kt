/*
 * Runs one chat room screen: message pages are requested through DataManager, and the results come
 * back into update(), which applies them on the main thread. Messages from the server build up in
 * getMsgList. Messages sent from this device stay in resendMsg, and a stored copy is kept, until a
 * send confirmation or a check result moves or drops them. newGetMsgList, the list the adapter
 * shows, is always rebuilt as the server messages followed by the pending ones. The same screen
 * also drives a function panel (call, photo upload, notification toggle), a sticker picker with
 * speech playback, pronunciation and spelling practice, message search, and a multi-select
 * forwarding mode tracked by roomStatus. onActivityCreated must build the message adapter before
 * the sticker grid, because the sticker setup writes into that adapter.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.SortedMap
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.fragment_chat_room.*
import lab.italkutalk.R
import lab.italkutalk.activity.AlbumActivity
import lab.italkutalk.activity.CallingActivity
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.adapter.ChatRoomMsgAdapter
import lab.italkutalk.adapter.ChatRoomPanelAdapter
import lab.italkutalk.adapter.TextureSelectAdapter
import lab.italkutalk.data.ErrorMsg
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.chatRoom.ChatRoomDetailReq
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgCheckRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgDeleteReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgDeleteRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgWithdrawReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgWithdrawRes
import lab.italkutalk.data.chatRoom.ChatRoomNickNameEditRes
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetReq
import lab.italkutalk.data.chatRoom.ChatRoomNoticeSetRes
import lab.italkutalk.data.chatRoom.ChatRoomPartnerStatusReq
import lab.italkutalk.data.chatRoom.ChatRoomPartnerStatusRes
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.study.StudyCollectionCheckReq
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.database.ChatMessage
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.personal.HomePageFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_CAMERA
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.SizeChangeListView
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.aws.Uploader

/**
 * Handles the results of the requests it sends, and notifications such as NotifyMsg and
 * ChatMessage, in update(). The UI work for each result is posted to the activity's main thread.
 */
class ChatRoomFragment : ObserverFragment() {
    /**
     * Last visible list row, captured just before a page of messages is merged in.
     */
    private var lastVisible = 0
    var setTexture = true

    /**
     * Filled from the stored profile in onCreate, or empty when there is none. It is compared with
     * each message's sendID to tell the user's own messages from the partner's, which decides the
     * long-press menu.
     */
    lateinit var userID: String
    private lateinit var userName: String
    private lateinit var userPhoto: String

    // 對方
    var name = ""
    var nickName = ""
    var headPicture = ""
    /**
     * Sent as "UserID" when the partner's home page is opened from the user info dialog.
     */
    var friendID = ""

    /**
     * Read from the "RoomID" argument in onCreate. Every request, cached lookup, stored draft and
     * result filter in update() is keyed on it, so arguments must be supplied before the fragment
     * is created.
     */
    lateinit var roomID: String
    /**
     * Built for the sticker's language each time a sticker dialog opens. The recognizer results
     * and the spelling dialog both use it, so those can only run after a sticker dialog has been
     * shown.
     */
    lateinit var compareManager: StringCompareManager
    /**
     * Replaced by initRecognizer whenever the record dialog opens or recording restarts. The
     * dialog's cancel and dismiss handlers destroy it.
     */
    lateinit var recognizer: SpeechRecognizerManager
    /**
     * Created lazily by speakText, rebuilt after speech errors and released in onDestroy. Callers
     * check isInitialized before using it.
     */
    lateinit var ttsManager: TextToSpeechManager

    /**
     * System clipboard used by copyText for the "copy" menu item.
     */
    private lateinit var cbMgr: ClipboardManager

    private var lastClassTime = 0L
    private var vWidth = 0

    var unReadNum = 0
    /**
     * Values 4 and 5 both make the adapter treat the room as a group. Value 4 also sends calls
     * through a partner status check first, and the home page mode is 1 for room type 4, 0 for
     * room type 5 and 2 for every other type.
     */
    var roomType = 0  // 1:1對1, 2:多人, 3:課程, 4:固定廣播
    /**
     * Passed to CallingActivity as "DialType". Tapping the phone panel item sets it to 0.
     */
    private var dialType = 1 // dialType 1:retrofit, 2: 連撥電話

    /**
     * From the "VideoLearn" argument. It is cleared after a partner status result, after the call
     * it triggers, and on any ErrorMsg.
     */
    private var isVideoLearn = false // 影片連結中
    /**
     * Set when a withdraw succeeds and reset at the end of the next page merge.
     */
    private var isWithdraw = false       // 1對1已解除
    private var isTeacher = false        // 課程身份
    var isAllow = false               // admin身份

    var lastMessage = ""
    var lastType = 1         // 1:text 2:img

    // msg
    private var isRated = true           // 老師評語 判斷當前使用者是否有給評分
    /**
     * The list the adapter displays: every server message in getMsgList order, then the pending
     * entries of resendMsg. Adapter positions index this list.
     */
    var newGetMsgList = ArrayList<GetMsgListFlag>()
    /**
     * Server messages, oldest first. Older pages are inserted at the front. Because pending rows
     * are appended after these, an adapter position below getMsgList.size points at the same
     * message in both lists.
     */
    val getMsgList = ArrayList<ChatRoomMsgRes.Message>()
    /**
     * The only use here removes the entry whose hash a send confirmation returns.
     */
    val sentMsgList = HashMap<String, ChatRoomMsgRes.Message>()
    lateinit var adapter: ChatRoomMsgAdapter
    /**
     * Holds 0 until the first page is merged. It then keeps the unread count the room was opened
     * with, and a non-zero value turns on the unread marker row.
     */
    var firstRunUnRead = 0                  // 首次開啟聊天室 戳記有幾筆未讀訊息
    private var unReadTag = 0               // 頭像、名稱 標記使用
    /**
     * Index in getMsgList where the unread messages start. It moves forward by the size of each
     * older page that is prepended.
     */
    var unReadPosition = 0

    /**
     * Scroll position (first row and its top offset) saved by touches and before merges, so a
     * merge can put the view back where it was.
     */
    var firstVisible = -1
    var topVisible = 0
    var totalItemSize = 0
    /**
     * Size of getMsgList after the previous merge. 0 means no page has been merged yet, and that
     * case scrolls to the unread marker or the end.
     */
    var getMsgListOldSize = 0
    /**
     * Chooses the panel icon and title arrays. The notify item requests the opposite value, and
     * the server's reply stores the new value.
     */
    var hasNotice = true         // 遠端推播過來，判斷是否開啟一次性notice
    /**
     * Set by a mode 101 NotifyMsg. If the merge keeps the reader's position instead of jumping to
     * the end, the "new message" label is shown. Cleared after each merge.
     */
    var newMessage = false       // 是否有新訊息
    /**
     * While true, every merged page is searched for searchMsgHash. Older pages keep being
     * requested until the message is found or a page comes back empty.
     */
    var searchMsgRun = false     // 訊息搜尋 等待game over
    var searchMsgHash = ""       // 搜尋訊息
    /**
     * Page size of the last request: 20 for a first or older page, -1 for a refresh up to the
     * newest message. onStart also reads it, where 0 means nothing has been requested yet.
     */
    var limit = 0                // 讀取筆數上限
    /**
     * Armed by ScrollListener when scrolling stops at the top. The touch listener uses it once to
     * request an older page and then clears it.
     */
    var loadMore = false         // 讀取更多
    var afterLoad = true
    /**
     * When true, each merge jumps to the last row.
     */
    var isBottom = true
    /**
     * Lets onStart run its getMsg(1) refresh only once.
     */
    private var onBack = true

    /**
     * The JVM setter is renamed because the generated setRoomStatus(int) would clash with the
     * setRoomStatus(Int) function further down. Besides the values in the comment below, opening
     * the sticker panel sets 2 and entering selection from a message menu sets 3.
     */
    @set:JvmName("changeRoomStatus")
    var roomStatus = 0     // 頁面狀態 0:正常 1:搜尋 2:轉傳
    /**
     * Selecting the input box or opening the sticker panel sets it to 1. On closing search, 1
     * hides the function panel and 2 shows it.
     */
    var keyboardType = 0    // 鍵盤類型  0:kb 1:sticky 2:texture

    /**
     * Set by sendMsg so the next merge scrolls to the end. The merge then clears it.
     */
    private var isLocationSend = false
    /**
     * When true, recognized speech is shown and compared in Simplified Chinese form.
     */
    internal var isChineseSimple = false

    /**
     * Language index of the open sticker dialog. onStop uses it with stickerCaption to save a
     * collection change that the dialog's dismiss did not save.
     */
    private var stickerLanguageCode = 0
    /**
     * Filled from the room detail only while it is empty. Each entry is turned into a drawable id
     * by adapter.setTexture, and entries that return -1 are dropped.
     */
    internal var recentlyUsedStickers = ArrayList<String>()
    /**
     * Set from the room detail. The phone panel item checks isInitialized and does nothing until
     * the detail has arrived.
     */
    internal lateinit var members: Array<ChatRoomDetailRes.Member>
    /**
     * Membership flag from the live or cached InAppPayMemberRes.
     */
    var isMember = false      // appLobby 是否開啟官方帳號
    /**
     * Non-empty only while a sticker dialog is open. The dialog's dismiss clears it. If it is
     * still set, onStop saves the collection state for it.
     */
    private var stickerCaption = ""
    private var stickerCaptionTranslation = ""
    var isDelete = false

    /**
     * Receives the type, text and room of the newest server message after every merge and before
     * every send.
     */
    interface CallbackListener {                                   // (頁面切換後) 回傳 句型、通知
        fun practicePosition(type: Int, msg: String, roomID: String)
    }

    /**
     * Optional: every use is guarded by isInitialized.
     */
    internal lateinit var callbackListener: CallbackListener

    /**
     * True while the sticker panel is open. The input box, closeTexture and the sticker button
     * reset it.
     */
    var textureStatus = false
    /**
     * Drawable ids shown by adapter2. It is the same list object the adapter holds, so every clear
     * and refill must be followed by adapter2.notifyDataSetChanged().
     */
    private var texture = ArrayList<Int>()
    /**
     * "rc" while the recently used tab is selected, otherwise the language code of the selected
     * tab.
     */
    var textureType = "rc"
    /**
     * Nine language codes, one per sticker tab, in tab order. setStickerStatus(n) reads index n.
     */
    private var textureLanguageArray = ArrayList<String>()
    var textureUrl = ""

    //句型練習
    private var captionPractice = ""

    //錄音
    private var isRecording = false

    /**
     * Three parallel lists: the same index always refers to one selected message. The adapter
     * receives this same object to draw the check marks, so every add or remove must touch all
     * three lists at that index.
     */
    private val checkBoxChecked = SetCheckBox(ArrayList(), ArrayList(), ArrayList()) //messageHash,type,msg 暫存 (訊息轉傳)

    /**
     * Views of the currently open record dialog, set by showRecordDialog and used by the
     * recognizer callbacks. They are nullable because that dialog may never have been opened.
     */
    private var img_speaker: ImageView? = null
    private var img_record: ImageView? = null
    private var img_collection: ImageView? = null
    private var isCollection = false
    private var tv_result: TextView? = null
    private var tv_correct_result: TextView? = null
    private var tv_rate: TextView? = null
    private var tv_recording: TextView? = null

    //重送
    var resendMsg = ArrayList<GetMsgListFlag>()

    /**
     * Adapter of the sticker grid, backed by texture.
     */
    private lateinit var adapter2: TextureSelectAdapter
    /**
     * Sticker drawables for each language, obtained once in setTextureArray. changeTextureLanguage
     * selects one of them into textureArray.
     */
    private lateinit var itut_sticker_en: TypedArray
    private lateinit var itut_sticker_ja: TypedArray
    private lateinit var itut_sticker_zh: TypedArray
    private lateinit var itut_sticker_de: TypedArray
    private lateinit var itut_sticker_es: TypedArray
    private lateinit var itut_sticker_fr: TypedArray
    private lateinit var itut_sticker_ko: TypedArray
    private lateinit var itut_sticker_ru: TypedArray
    private lateinit var itut_sticker_vi: TypedArray
    private lateinit var textureArray: TypedArray

    /**
     * Star icon of the open sticker dialog. It is set before setCollection(0) can be reached.
     */
    private lateinit var img_star: ImageView

    fun setCallbackListener(l: CallbackListener) {
        callbackListener = l
    }

    /**
     * One displayed row. unRead marks the first unread message, isNewMsg marks a send in progress,
     * and isResend marks a send to offer again. Server messages get false for all three.
     */
    data class GetMsgListFlag(
        var list: ChatRoomMsgRes.Message,
        var unRead: Boolean = false,
        var isNewMsg: Boolean = false,
        var isResend: Boolean = false
    )

    data class SetCheckBox(
        var hash: ArrayList<String>,
        var transitMessage: ArrayList<String>,
        var sendType: ArrayList<Int>
    )

    data class PanelItem(
        val icon: Int,
        val name: String
    )


    /**
     * Inner class so that a finished upload can post the photo through sendMsg as a type 2
     * message, using the url held by the base listener. Results that arrive after the fragment is
     * detached are ignored.
     */
    inner class PhotoUploadListener(context: Context) : Uploader.Companion.UploadListener(context), TransferListener {
        override fun onStateChanged(id: Int, newState: TransferState) {
            super.onStateChanged(id, newState)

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

    /**
     * Request 6 returns a cropped photo to upload. Request 10 returns from a call, after which the
     * messages are reloaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 6) {
            if (data == null) {
                return
            }
            // The network check comes before the crop result is read, so nothing is uploaded while
            // offline.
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
                // Accepts 1 to 15,728,640 bytes. An empty file or a 16 MB file both show the
                // oversize toast.
                if (1 > fileLength || 1024 * 1024 * 15 < fileLength) {   // 1 byte~15MB
                    Toast.makeText(mActivity, getString(R.string.file_oversize), Toast.LENGTH_SHORT).show()
                } else {
                    Uploader.beginUpload(mActivity, result.uri, PhotoUploadListener(mActivity))
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mActivity, getString(R.string.cutting_failure) + ": " + result.error, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 10) {
            // Non-daemon timer thread, cancelled once it fires. After 500 ms it reloads messages
            // with getMsg(1) on the main thread.
            val callingBackTimer = Timer("CallingBack", false)
            callingBackTimer.schedule(object : TimerTask() {
                override fun run() {
                    callingBackTimer.cancel()
                    mActivity.runOnUiThread { getMsg(1) }
                }
            }, 500)
        }
    }

    /**
     * Reads the room setup from the arguments and the user's profile, loads the stored pending
     * messages, and records the screen width.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            roomID = it.getString("RoomID") ?: ""
            roomType = it.getInt("RoomType")
            isVideoLearn = it.getBoolean("VideoLearn")
            dialType = it.getInt("DialType")
            unReadNum = it.getInt("UnReadNum")
            // The three class-room fields exist only in the arguments of room type 3.
            if (roomType == 3) {
                isRated = it.getBoolean("IsRated")
                isTeacher = it.getBoolean("IsTeacher")
                lastClassTime = it.getLong("LastClassTime")
            }
        }

        // A missing stored profile leaves the user fields empty and isAllow false.
        val sp = DataManager.getInstance().sp
        userID = sp?.userID ?: ""
        userName = sp?.name ?: ""
        userPhoto = sp?.photo ?: ""
        isAllow = sp?.adAllow ?: false

        // Each stored pending message is decoded from its JSON. A row that is not flagged for
        // resend starts with isNewMsg true, so it is drawn as still sending.
        DataManager.getInstance().getAllResendMessage(roomID) {
            resendMsg.clear()
            it.forEach {
                resendMsg.add(GetMsgListFlag(Gson().fromJson(it.json, ChatRoomMsgRes.Message::class.java), false, !it.isResend, it.isResend))
            }
        }
        cbMgr = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val dm = DisplayMetrics()
        mActivity.windowManager.defaultDisplay.getMetrics(dm)
        vWidth = dm.widthPixels
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chatroom, container, false)
    }

    /**
     * Order matters: initList creates the message adapter that setTexture writes sticker arrays
     * into, and the layout must exist before the panel and listeners are bound. The data requests
     * are sent after all of that.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initList()
        initPanel()
        setListen()
        setTexture()
        setActionBar()

        // If the user's ID is in this list, isAllow is true in addition to the stored setting.
        // This local val shadows the isMember property.
        val isMember = arrayOf("71D7F77EF10DB9DD99D9033740F0BF9457E6DFB3", "E315AA9768AE6F603A922BCDD9C27C937AB0F382",
                "1B2E51E54DDA363608EABAA842DABA8AE05C9F3D", "1E458908E357755D293DB8768FB28FB635FA580F", "718F6F1F44113AAE30F88004117A847442CAF325")
        if (isMember.contains(DataManager.getInstance().sp?.userID))
            isAllow = true

        // Asks for the cached room detail, the saved draft and the live detail. They come back
        // through update() as LocalData, ChatMessage and ChatRoomDetailRes.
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
        Method.hideKeyBoard(mActivity, requireView().findViewById(R.id.ed_message_search))
        requireView().findViewById<ConstraintLayout>(R.id.cl_msg_search).visibility = View.GONE
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).img_1.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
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
        adapter.setShowCheckBox(false)

        checkBoxChecked.hash.clear()
        checkBoxChecked.sendType.clear()
        checkBoxChecked.transitMessage.clear()
        adapter.notifyDataSetChanged()
    }

    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.search)
    }

    /**
     * Builds the message adapter over newGetMsgList and wires row taps, the touch listener for
     * loading older pages, and the scroll listener.
     */
    private fun initList() {
        val isGroup = roomType == 4 || roomType == 5
        adapter = ChatRoomMsgAdapter(mActivity, newGetMsgList, isGroup, checkBoxChecked, object : ChatRoomMsgAdapter.MsgListener {

            // Chooses a menu by sender and message type, then shows it. The showDialog code tells
            // showListDialog how the chosen index maps to an action. For example, the user's own
            // text gets code 4, whose third item (index 2) is withdraw.
            override fun onMessage(position: Int) {
                // Pending rows sit after getMsgList in the adapter, so their positions fail this
                // check and they get no menu here. They use onResend instead.
                if (position >= getMsgList.size)
                    return
                if (getMsgList[position].type == 9 || getMsgList[position].type == 100 || getMsgList[position].type == 101)
                    return
                val message = getMsgList[position]
                val strings = ArrayList<String>()
                val showDialog: Int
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

                // No menu while checkboxes are showing, so a tap there only changes the selection.
                if (!adapter.showCheckBox)
                    showListDialog(strings, position, showDialog)
            }

            // A sticker message (type 6 with a language and a sticker number) opens the sticker
            // dialog. Any other photo opens AlbumActivity with the message text as its "Url".
            override fun onPhoto(position: Int, language: String, number: Int) {
                if (adapter.showCheckBox)
                    return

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

            // Toggles a message's selection by hash. Removal uses a single index across the three
            // lists, so they stay parallel.
            override fun onCheckbox(position: Int) {
                if (checkBoxChecked.hash.contains(newGetMsgList[position].list.hash)) {
                    val removeHash = checkBoxChecked.hash.indexOf(newGetMsgList[position].list.hash)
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

            // The sticker number is 1-based, so sticker 3 speaks phrase index 2 of that language.
            override fun onVoice(position: Int, language: String, number: Int) {
                if (adapter.showCheckBox)
                    return
                if (newGetMsgList[position].list.type == 6 && language.isNotEmpty() && number != -1) {
                    if (!adapter.showCheckBox) {
                        speakText(language, setSpeakTexture(language, number - 1))
                    }
                }
            }

            override fun onBackGround() {
                Method.hideKeyBoard(mActivity, ed_message)
                closeTexture()
            }

            // Menu for a pending row: resend or delete. showResendDialog handles the choice.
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

        // Each touch hides the "new message" label once the last row is visible, closes the
        // keyboard and saves the scroll position. Near the top, it uses an armed loadMore to
        // request one older page. Returning false lets the list handle the touch as usual.
        listView.setOnTouchListener { _, _ ->
            if (listView.lastVisiblePosition >= listView.adapter.count - 1)
                tv_newMessage.visibility = View.GONE

            Method.hideKeyBoard(mActivity, ed_message)
            firstVisible = listView.firstVisiblePosition
            topVisible = if (listView.getChildAt(0) != null)
                listView.getChildAt(0).top
            else
                0
            // Near the top of the list: load older messages once
            if (listView.firstVisiblePosition < 10 && getMsgList.size != 0) {
                if (loadMore) {
                    loadMore = false
                    getMsg(2)
                }
            }
            false
        }

        listView.setOnScrollListener(ScrollListener(this))

    }

    /**
     * Builds the one-row function panel. The icons and titles come from the arrays chosen by
     * hasNotice, and the column count equals the number of items.
     */
    fun initPanel() {
        val panelItems = ArrayList<PanelItem>()
        val typeArrayId = if (hasNotice) R.array.chatroom_panel_icon else R.array.chatroom_panel_icon_open_notice
        val panelTypeArr = resources.obtainTypedArray(typeArrayId)
        val typeNameId = if (hasNotice) R.array.chatroom_panel_title else R.array.chatroom_panel_title_open_notice
        val panelNameArr = resources.getStringArray(typeNameId)

        (0 until panelTypeArr.length()).mapTo(panelItems) {
            val panelIcon = panelTypeArr.getResourceId(it, 0)
            val panelName = panelNameArr[it]
            PanelItem(panelIcon, panelName)
        }

        gridView.numColumns = panelTypeArr.length()
        gridView.adapter = ChatRoomPanelAdapter(panelItems)
        // The typed array is recycled only after every icon id has been copied into PanelItem.
        panelTypeArr.recycle()
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            when (position) {
                FUN_PHONE -> {
                    // Does nothing until the room detail has supplied members. Room type 4 asks
                    // for the partner's status first, and that result starts the call in update().
                    // Other rooms call directly.
                    if (this::members.isInitialized) {
                        dialType = 0
                        if (roomType == 4) {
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
                    // Opens the cropper with no initial padding and a minimum result of 100×100.
                    // The result returns to onActivityResult with request 6.
                    context?.let { context -> startActivityForResult(CropImage.activity().setInitialCropWindowPaddingRatio(0f).setMinCropResultSize(100, 100).getIntent(context), 6) }
                }
                FUN_NOTIFY -> {
                    // Requests the opposite notice state. The ChatRoomNoticeSetRes result stores
                    // it and rebuilds the panel.
                    DataManager.getInstance().doChatRoomNoticeSet(ChatRoomNoticeSetReq(roomID, !hasNotice))
                }
            }
        }
    }

    /**
     * Click positions must match the item order in the panel arrays.
     */
    companion object {
        private const val FUN_PHONE = 0
        private const val FUN_PHOTO = 1
        private const val FUN_NOTIFY = 2
    }

    /**
     * Holds the fragment weakly, so the list's listener does not keep a destroyed fragment in
     * memory.
     */
    private class ScrollListener(fragment: ChatRoomFragment) : AbsListView.OnScrollListener {

        private val fragmentReference: WeakReference<ChatRoomFragment> = WeakReference(fragment)
        private var currentFirstVisibleItem: Int = 0
        private var currentVisibleItemCount: Int = 0
        private var currentScrollState = 0

        /**
         * Only remembers the visible range. Whether loading is allowed is decided when the scroll
         * state changes.
         */
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            this.currentFirstVisibleItem = firstVisibleItem
            this.currentVisibleItemCount = visibleItemCount
        }

        /**
         * Scrolling has finished and at least one row is visible.
         */
        private fun isScrollCompleted() = (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)

        override fun onScrollStateChanged(p0: AbsListView, p1: Int) {
            this.currentScrollState = p1
            fragmentReference.get()?.let {
                // Loading older messages is enabled only when at least 20 messages are held,
                // scrolling has stopped, and the first row is at the top.
                if (it.getMsgList.size >= 20) {
                    if (this.isScrollCompleted()) {
                        if (this.currentFirstVisibleItem == 0) {
                            it.loadMore = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the input row, search bar, scroll and "new message" shortcuts, and the forward
     * buttons, then the sticker panel listeners.
     */
    private fun setListen() {
        // ---------------------------------------------- image ------------------------------------- //

        // 觸發更多選單
        view!!.findViewById<ImageView>(R.id.img_more).setOnClickListener { setPageListener() }

        // 點撃編輯框
        view!!.findViewById<EditText>(R.id.ed_message).setOnClickListener {
            keyboardType = 1
            view!!.findViewById<ImageView>(R.id.img_more).setImageResource(R.drawable.menu)
            view!!.findViewById<LinearLayout>(R.id.panelLayout).visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.cl_texture).visibility = View.GONE
            textureStatus = false
        }

        // ---------------------------------------------- button ------------------------------------- //

        // 觸發傳送訊息

        view!!.findViewById<TextView>(R.id.btn_send).setOnClickListener {
            if (view!!.findViewById<EditText>(R.id.ed_message).length() > 0) sendMsg(1, view!!.findViewById<EditText>(R.id.ed_message).text.toString())

            // 重送尚未送出的訊息

            DataManager.getInstance().getAllResendMessage(roomID) { }
        }

        // 返回

        view!!.findViewById<ImageButton>(R.id.img_search_back).setOnClickListener { searchFragClose() }

        // 搜尋

        view!!.findViewById<ImageButton>(R.id.img_search_msg).setOnClickListener {
            Method.hideKeyBoard(mActivity as Context?, view!!.findViewById<EditText>(R.id.ed_message_search))
            setRoomStatus(1)
            val searchKeyWord = view!!.findViewById<EditText>(R.id.ed_message_search).text.toString()
            if (searchKeyWord.isEmpty()) {
                Toast.makeText(mActivity as Context?, getString(R.string.enter_content), Toast.LENGTH_SHORT).show()
                view!!.findViewById<TextView>(R.id.tv_search_no_info).visibility = View.GONE
            } else {
                DataManager.getInstance().doChatRoomMsgSearch(ChatRoomMsgSearchReq(roomID, searchKeyWord)) // 搜尋關鍵字
            }
        }

        // 鍵盤搜尋鍵

        view!!.findViewById<EditText>(R.id.ed_message_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Method.hideKeyBoard(mActivity as Context?, view!!.findViewById<EditText>(R.id.ed_message_search))
                setRoomStatus(1)
                val searchKeyWord = view!!.findViewById<EditText>(R.id.ed_message_search).text.toString()
                if (searchKeyWord.isEmpty()) {
                    Toast.makeText(mActivity as Context?, getString(R.string.enter_content), Toast.LENGTH_SHORT).show()
                    view!!.findViewById<TextView>(R.id.tv_search_no_info).visibility = View.GONE
                } else {
                    DataManager.getInstance().doChatRoomMsgSearch(ChatRoomMsgSearchReq(roomID, searchKeyWord)) // 搜尋關鍵字
                }
                true
            } else {
                false
            }
        }

        // The clear icon is visible only while the search box has text.
        view!!.findViewById<EditText>(R.id.ed_message_search).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                view!!.findViewById<ImageView>(R.id.img_search_delete).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // 滾到最下方

        view!!.findViewById<ImageView>(R.id.img_scrollToBottom).setOnClickListener {
            var layoutParams = view!!.findViewById<LinearLayout>(R.id.linearLayout).layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.cl_more)
            view!!.findViewById<SizeChangeListView>(R.id.listView).setSelection(getMsgList.size - 1)
        }

        // 清除搜尋文字

        view!!.findViewById<ImageView>(R.id.img_search_delete).setOnClickListener { view!!.findViewById<EditText>(R.id.ed_message_search).setText("") }

        // 點擊後到最下方

        view!!.findViewById<TextView>(R.id.tv_newMessage).setOnClickListener {
            view!!.findViewById<SizeChangeListView>(R.id.listView).setSelection(getMsgList.size - 1)
            view!!.findViewById<TextView>(R.id.tv_newMessage).visibility = View.GONE
        }

        // 外發 - 下一步

        view!!.findViewById<Button>(R.id.btn_transit).setOnClickListener {
            if (checkBoxChecked.hash.size < 1) {
                Toast.makeText(mActivity as Context?, getString(R.string.at_least_select_one_message), Toast.LENGTH_SHORT).show()
            } else {
                setRoomStatus(0) // change to normal status
                view!!.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE // show fragment
                view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.search)
                adapter!!.isShowCheckBox = false
                view!!.findViewById<ConstraintLayout>(R.id.cl_btn).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
                adapter!!.notifyDataSetChanged()
                val bundle = Bundle()
                bundle.putStringArrayList("transitMessage", ArrayList(checkBoxChecked.transitMessage))
                bundle.putIntegerArrayList("sendType", ArrayList(checkBoxChecked.sendType))
                // The bundle holds copies of the lists, so all three are cleared here.
                checkBoxChecked.hash.clear()
                checkBoxChecked.transitMessage.clear()
                checkBoxChecked.sendType.clear()
                Method.switchTo(mActivity, ChatRoomTransitTagFragment(), bundle)
            }
        }

        view!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener { closeTransmit() }

        setTextureListener()
    }

    /**
     * Binds the sticker toggle button, the recent tab and the nine language tabs.
     */
    private fun setTextureListener() {

        // 開啟逐字稿

        view!!.findViewById<ImageView>(R.id.img_texture).setOnClickListener {
            if (!textureStatus) {
                Method.hideKeyBoard(mActivity)
                keyboardType = 1
                setRoomStatus(2)
                view!!.findViewById<ImageView>(R.id.img_more).setImageResource(R.drawable.menu)
                view!!.findViewById<LinearLayout>(R.id.panelLayout).visibility = View.GONE
                view!!.findViewById<ConstraintLayout>(R.id.cl_texture).visibility = View.VISIBLE
                textureStatus = true
            } else {
                closeTexture()
            }
        }

        // 最近使用逐字稿

        view!!.findViewById<ImageView>(R.id.img_history).setOnClickListener {
            textureType = "rc"
            clearBackground()
            view!!.findViewById<ImageView>(R.id.img_history).background = mActivity!!.getDrawable(R.drawable.bg_gray2)
            setRecentlyTexture()
        }

        // tv_sticker_0

        view!!.findViewById<TextView>(R.id.tv_sticker_0).setOnClickListener {
            setStickerStatus(0, it)
        }

        // tv_sticker_1

        view!!.findViewById<TextView>(R.id.tv_sticker_1).setOnClickListener {
            setStickerStatus(1, it)
        }

        // tv_sticker_2

        view!!.findViewById<TextView>(R.id.tv_sticker_2).setOnClickListener {
            setStickerStatus(2, it)
        }

        // tv_sticker_3

        view!!.findViewById<TextView>(R.id.tv_sticker_3).setOnClickListener {
            setStickerStatus(3, it)
        }

        // tv_sticker_4

        view!!.findViewById<TextView>(R.id.tv_sticker_4).setOnClickListener {
            setStickerStatus(4, it)
        }

        // tv_sticker_5

        view!!.findViewById<TextView>(R.id.tv_sticker_5).setOnClickListener {
            setStickerStatus(5, it)
        }

        // tv_sticker_6

        view!!.findViewById<TextView>(R.id.tv_sticker_6).setOnClickListener {
            setStickerStatus(6, it)
        }

        // tv_sticker_7

        view!!.findViewById<TextView>(R.id.tv_sticker_7).setOnClickListener {
            setStickerStatus(7, it)
        }

        // tv_sticker_8

        view!!.findViewById<TextView>(R.id.tv_sticker_8).setOnClickListener {
            setStickerStatus(8, it)
        }
    }

    // 關閉逐字稿欄

    fun closeTexture() {
        view!!.findViewById<ConstraintLayout>(R.id.cl_texture).visibility = View.GONE
        roomStatus = 0 // change to normal
        textureStatus = false // close texture
    }

    // 設定逐字稿狀態

    private fun setStickerStatus(number: Int, view: View) {
        this.view!!.findViewById<GridView>(R.id.gv_texture).smoothScrollToPosition(0)
        textureType = textureLanguageArray[number]
        changeTexture(view, textureType)
    }

    // 設定逐字稿
    private fun setTextureLanguagePosition() {
        val languageArray = intArrayOf(2, 1, 3, 4, 9, 11, 10, 7, 16)
        textureLanguageArray.add(Method.getLanguageCode(languageArray[0]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[1]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[2]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[3]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[4]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[5]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[6]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[7]))
        textureLanguageArray.add(Method.getLanguageCode(languageArray[8]))
        // Any code containing "zh-tw" becomes "zh", which is the key changeTextureLanguage looks
        // for.
        for ((i, value) in textureLanguageArray.withIndex()) {
            if (value.contains("zh-tw")) textureLanguageArray.set(i, "zh")
        }
        view!!.findViewById<TextView>(R.id.tv_sticker_0).text = textureLanguageArray[0]
        view!!.findViewById<TextView>(R.id.tv_sticker_1).text = textureLanguageArray[1]
        view!!.findViewById<TextView>(R.id.tv_sticker_2).text = textureLanguageArray[2]
        view!!.findViewById<TextView>(R.id.tv_sticker_3).text = textureLanguageArray[3]
        view!!.findViewById<TextView>(R.id.tv_sticker_4).text = textureLanguageArray[4]
        view!!.findViewById<TextView>(R.id.tv_sticker_5).text = textureLanguageArray[5]
        view!!.findViewById<TextView>(R.id.tv_sticker_6).text = textureLanguageArray[6]
        view!!.findViewById<TextView>(R.id.tv_sticker_7).text = textureLanguageArray[7]
        view!!.findViewById<TextView>(R.id.tv_sticker_8).text = textureLanguageArray[8]
    }

    /**
     * Order matters: the arrays must exist before the grid adapter, the grid adapter before a
     * language is loaded into it, and the tab codes before setRecentlyTexture, which may select
     * tab 0.
     */
    private fun setTexture() {
        setTextureArray()
        setGridView()
        changeTextureLanguage()
        setTextureLanguagePosition()
        setRecentlyTexture()
    }
    @SuppressLint("Recycle")
    private fun setTextureArray() {
        itut_sticker_en = resources.obtainTypedArray(R.array.itut_sticker_en)
        itut_sticker_de = resources.obtainTypedArray(R.array.itut_sticker_de)
        itut_sticker_es = resources.obtainTypedArray(R.array.itut_sticker_es)
        itut_sticker_fr = resources.obtainTypedArray(R.array.itut_sticker_fr)
        itut_sticker_ja = resources.obtainTypedArray(R.array.itut_sticker_ja)
        itut_sticker_ko = resources.obtainTypedArray(R.array.itut_sticker_ko)
        itut_sticker_ru = resources.obtainTypedArray(R.array.itut_sticker_ru)
        itut_sticker_vi = resources.obtainTypedArray(R.array.itut_sticker_vi)
        itut_sticker_zh = resources.obtainTypedArray(R.array.itut_sticker_zh)

        adapter.itut_sticker_en = resources.obtainTypedArray(R.array.itut_sticker_en)
        adapter.itut_sticker_de = resources.obtainTypedArray(R.array.itut_sticker_de)
        adapter.itut_sticker_es = resources.obtainTypedArray(R.array.itut_sticker_es)
        adapter.itut_sticker_fr = resources.obtainTypedArray(R.array.itut_sticker_fr)
        adapter.itut_sticker_ja = resources.obtainTypedArray(R.array.itut_sticker_ja)
        adapter.itut_sticker_ko = resources.obtainTypedArray(R.array.itut_sticker_ko)
        adapter.itut_sticker_ru = resources.obtainTypedArray(R.array.itut_sticker_ru)
        adapter.itut_sticker_vi = resources.obtainTypedArray(R.array.itut_sticker_vi)
        adapter.itut_sticker_zh = resources.obtainTypedArray(R.array.itut_sticker_zh)
    }
    /**
     * Loads the language's stickers, then highlights only the given tab.
     */
    private fun changeTexture(view: View, language: String) {
        changeTextureLanguage(language)
        clearBackground()
        view.background = mActivity.getDrawable(R.drawable.bg_gray2)
    }
    /**
     * Resets all nine language tabs and the recent tab to the unselected background.
     */
    private fun clearBackground() {
        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
        requireView().findViewById<ImageView>(R.id.img_history).background = mActivity.getDrawable(R.drawable.bg_white7)
    }
    /**
     * Any code without its own array, including the default, falls back to the Chinese stickers.
     * texture is refilled with every drawable id of the chosen array.
     */
    private fun changeTextureLanguage(language: String = "zh") {
        textureArray = when (language) {
            "de" -> itut_sticker_de
            "en" -> itut_sticker_en
            "es" -> itut_sticker_es
            "fr" -> itut_sticker_fr
            "ja" -> itut_sticker_ja
            "ko" -> itut_sticker_ko
            "ru" -> itut_sticker_ru
            "vi" -> itut_sticker_vi
            else -> itut_sticker_zh
        }
        texture.clear()
        for (i in 0 until textureArray.length())
            texture.add(textureArray.getResourceId(i, 0))
        // The grid has four columns, so up to four stickers use one row at getPixel(85). Five or
        // more use getPixel(127), since 127.5 is truncated to 127.
        requireView().findViewById<GridView>(R.id.gv_texture).layoutParams = (requireView().findViewById<GridView>(R.id.gv_texture).layoutParams as? ConstraintLayout.LayoutParams)?.apply { height = if (texture.size<=4) mActivity.getPixel(85) else mActivity.getPixel(127.5.toInt()) }
        // The message adapter is given the current sticker count as well.
        adapter.setTextureCount(textureArray.length())
        adapter2.notifyDataSetChanged()
    }
    /**
     * With recent stickers, shows them under the highlighted recent tab. Without any, it hides
     * that tab and falls back to the first language tab, which refills texture through
     * changeTextureLanguage.
     */
    internal fun setRecentlyTexture() {
        texture.clear()
        if (recentlyUsedStickers.isNotEmpty()) {
            textureType = "rc"
            clearBackground()
            requireView().findViewById<ImageView>(R.id.img_history).background = mActivity.getDrawable(R.drawable.bg_gray2)
            requireView().findViewById<ImageView>(R.id.img_history).visibility = View.VISIBLE
            for (i in recentlyUsedStickers) {
                val set = adapter.setTexture(i)
                if (set != -1) texture.add(set)
            }
        } else {
            setStickerStatus(0, requireView().findViewById(R.id.tv_sticker_0))
            requireView().findViewById<ImageView>(R.id.img_history).visibility = View.GONE
        }
        requireView().findViewById<GridView>(R.id.gv_texture).layoutParams = (requireView().findViewById<GridView>(R.id.gv_texture).layoutParams as? ConstraintLayout.LayoutParams)?.apply { height = if (texture.size<=4) mActivity.getPixel(85) else mActivity.getPixel(127.5.toInt()) }
        adapter2.notifyDataSetChanged()
    }
    /**
     * Creates the sticker grid. Every listener call except getTextureCount is forwarded to
     * TextureSelectListener.
     */
    private fun setGridView() {
        adapter2 = TextureSelectAdapter(mActivity, texture)
        adapter2.setTextureSelectAdapterListener(object : TextureSelectAdapter.TextureSelectAdapterListener by TextureSelectListener(this) {
            override fun getTextureCount(count: Int) {
                // Highlights tab 0 to 8 to match count and clears the other language tabs. Other
                // values leave the tabs unchanged.
                when (count) {
                    0 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    1 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    2 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    3 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    4 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    5 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    6 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    7 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                    8 -> {
                        requireView().findViewById<TextView>(R.id.tv_sticker_8).background = mActivity.getDrawable(R.drawable.bg_gray2)
                        requireView().findViewById<TextView>(R.id.tv_sticker_1).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_2).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_3).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_4).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_5).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_6).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_7).background = mActivity.getDrawable(R.drawable.bg_white7)
                        requireView().findViewById<TextView>(R.id.tv_sticker_0).background = mActivity.getDrawable(R.drawable.bg_white7)
                    }
                }
            }
        })
        requireView().findViewById<GridView>(R.id.gv_texture).numColumns = 4
        requireView().findViewById<GridView>(R.id.gv_texture).adapter = adapter2
        requireView().findViewById<GridView>(R.id.gv_texture).setSelection(0)
        requireView().findViewById<ImageView>(R.id.img_history).background = mActivity.getDrawable(R.drawable.bg_gray2)
    }

    // Sticker phrases per language; unknown languages fall back to Chinese.
    private fun setSpeakTexture(language: String, number: Int): String {
        val array = when (language) {
            "de" -> resources.getStringArray(R.array.itut_sticker_speak_de)
            "en" -> resources.getStringArray(R.array.itut_sticker_speak_en)
            "es" -> resources.getStringArray(R.array.itut_sticker_speak_es)
            "fr" -> resources.getStringArray(R.array.itut_sticker_speak_fr)
            "ja" -> resources.getStringArray(R.array.itut_sticker_speak_ja)
            "ko" -> resources.getStringArray(R.array.itut_sticker_speak_ko)
            "ru" -> resources.getStringArray(R.array.itut_sticker_speak_ru)
            "vi" -> resources.getStringArray(R.array.itut_sticker_speak_vi)
            else -> resources.getStringArray(R.array.itut_sticker_speak_zh)
        }
        return array[number]
    }

    /**
     * Opens the sticker dialog with the phrase in the sticker's language on top and the same
     * phrase in the user's language (English if none is stored) below. It also asks whether the
     * phrase is already collected.
     */
    private fun showStickerDialog(language: String, number: Int) {
        val nativeLanguage = DataManager.getInstance().sp?.language ?: "en"
        val stickerClick = setSpeakTexture(language, number - 1)
        val stickerTranslation = setSpeakTexture(nativeLanguage, number - 1)
        val languageCode = Method.getLanguageIndex(language)
        val view = DialogManager.getInstance().showCustom(
            mActivity as Activity, R.layout.dialog_chatroom_sticker)
        view?.let {
            val tv_sticker_top = it.findViewById<TextView>(R.id.tv_sticker_top)
            val tv_sticker_bottom = it.findViewById<TextView>(R.id.tv_sticker_bottom)
            val img_voice = it.findViewById<ImageView>(R.id.img_voice)
            val img_practice = it.findViewById<ImageView>(R.id.img_practice)
            val img_spell = it.findViewById<ImageView>(R.id.img_spell)
            img_star = it.findViewById(R.id.img_star)

            // The StudyCollectionCheckRes result sets isCollection and redraws the star.
            DataManager.getInstance().doStudyCollectionCheck(StudyCollectionCheckReq(languageCode, stickerClick))
            // These fields are read later by the recognizer callbacks, the spelling dialog and
            // onStop.
            compareManager = StringCompareManager(language)
            captionPractice = stickerClick
            tv_sticker_top.text = stickerClick
            tv_sticker_bottom.text = stickerTranslation
            stickerCaption = stickerClick
            stickerCaptionTranslation = stickerTranslation
            stickerLanguageCode = languageCode

            // Dismissing sends the final collection state once and clears stickerCaption, so
            // onStop does not send it again.
            DialogManager.getInstance().dialog?.setOnDismissListener {
                setCollection(1, stickerClick, languageCode)
                stickerCaption = ""
            }
            img_voice.setOnClickListener(
                StickerVoiceClickListener(this, languageCode, stickerClick, language, stickerTranslation))
            img_spell.setOnClickListener {
                showSpellDialog(language, stickerClick)
            }
            img_practice.setOnClickListener {
                // The practice dialog opens only when Method.requestPermission returns true for
                // audio recording.
                if (Method.requestPermission(mActivity as Activity, PERMISSION_RECORD_AUDIO)) {
                    showRecordDialog(language, stickerClick)
                }
            }
            // The star only flips the local state and its icon. The server is updated when the
            // dialog is dismissed or in onStop.
            img_star.setOnClickListener {
                isCollection = !isCollection
                setCollection(0)
            }
        }
    }

    /**
     * Type 0 redraws the star from isCollection. Type 1 sends the caption to the collection API as
     * type 1 when collected and type 2 when not.
     */
    private fun setCollection(type: Int, caption: String = "", languageCode: Int = 0) {
        when (type) {
            0 -> {
                if (isCollection)
                    img_star.setImageDrawable(ContextCompat.getDrawable(mActivity as Context, R.drawable.dic_collection))
                else
                    img_star.setImageDrawable(ContextCompat.getDrawable(mActivity as Context, R.drawable.dic_collection_before))
            }
            1 -> {
                val collectionType = if (isCollection) 1 else  2
                val videoCaptionCollectionReq = VideoCaptionCollectionReq(
                        arrayOf(Info("", "", caption, languageCode)),
                        collectionType)
                DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)
            }
        }
    }

    /**
     * Opens the pronunciation dialog and starts listening right away. The recognizer is created
     * before it starts, and the results fill the dialog's result views.
     */
    private fun showRecordDialog(language: String, caption: String) {
        val view = DialogManager.getInstance().showCustom(
            mActivity as Activity, R.layout.dialog_practice_speech)
        view?.run {
            val tv_title = findViewById<TextView>(R.id.tv_title)
            val tv_topic: TextView? = findViewById(R.id.tv_topic)
            val tv_count = findViewById<TextView>(R.id.tv_count)

            tv_correct_result = findViewById(R.id.tv_correct_result)
            tv_result = findViewById(R.id.tv_result)
            tv_recording = findViewById(R.id.tv_recording)
            tv_rate = findViewById(R.id.tv_rate)
            img_record = findViewById(R.id.img_record)
            img_speaker = findViewById(R.id.img_speaker)
            img_collection = findViewById(R.id.img_collection)

            initRecognizer()

            img_collection?.visibility = View.GONE
            tv_count.visibility = View.GONE

                tv_title.text = getString(R.string.practice_speech)
                tv_topic?.text = caption

                setRecordView(true)
                recognizer.start(language)
                isRecording = true

                // Cancelling releases the recognizer. A plain dismiss, handled below, stops it
                // when recording is in progress and releases it as well.
                DialogManager.getInstance().dialog?.setOnCancelListener {
                    recognizer.cancel()
                    recognizer.destroy()
                }

            // Tapping while idle builds a fresh recognizer and starts it. Tapping while recording
            // stops it.
            img_record?.setOnClickListener {
                if(!isRecording) {
                    resetRecognizer()
                    img_record?.setImageResource(R.drawable.record_stop2)
                    recognizer.start(language)
                    isRecording = true
                }else {
                    img_record?.setImageResource(R.drawable.record2)
                    recognizer.stop()
                    isRecording = false
                }
            }

            img_speaker?.setOnClickListener {
                speakText(language, caption)
            }

            // A dismiss also stops an active recording before the recognizer is cancelled and
            // destroyed.
            DialogManager.getInstance().dialog?.setOnDismissListener { if(isRecording) {
                recognizer.stop()
                isRecording = false
            }
            recognizer.cancel()
            recognizer.destroy()
            }
        }
    }

    /**
     * While recording, the results and rate stay in their layout slots, hidden, and the speaker
     * button is removed from the layout.
     */
    private fun setRecordView(isRecording: Boolean) {
        tv_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_correct_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_rate?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        img_speaker?.visibility = if (isRecording) View.GONE else View.VISIBLE
    }

    /**
     * Binds the recognizer to the record dialog's views. onResults scores the answer against
     * captionPractice through compareManager.
     */
    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(mActivity as Context, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onReadyForSpeech() {
                img_record?.alphaAnimation(true)
                // Every new attempt starts from a clean comparison state.
                compareManager.resetCorrectIndexList()
            }
            override fun onEndOfSpeech() {
                img_record?.setImageResource(R.drawable.record2)
                img_record?.alphaAnimation(false)
                isRecording = false
            }
            override fun onError() {
                img_record?.setImageResource(R.drawable.record2)
                img_record?.alphaAnimation(false)
                isRecording = false
            }
            override fun onResults(answer: String) {
                tv_result?.text = if (isChineseSimple) ZhConverterUtil.toSimple(answer) else answer
                // The comparison receives the raw answer, the target sentence and its Simplified
                // Chinese form. It returns the marked-up text and the correct percentage.
                val wordResult = compareManager.getWordResult(mActivity as Context, isChineseSimple, answer, captionPractice, ZhConverterUtil.toSimple(captionPractice))
                val spannableStringBuilder = wordResult.component1()
                val correctNumber = wordResult.component2()
                // The answer label is drawn in black in front of the marked-up comparison.
                val answerTxt = SpannableString(getString(R.string.answer)).apply {
                    setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                spannableStringBuilder.insert(0, answerTxt)
                tv_correct_result?.text = spannableStringBuilder
                // For example, a score of 80 is shown as "80 %".
                tv_rate?.text = "$correctNumber %"
                setRecordView(false)
                img_record?.setImageResource(R.drawable.record2)
                img_record?.alphaAnimation(false)
                img_record?.visibility = View.GONE
                tv_recording?.visibility = View.GONE
            }
        })
    }

    /**
     * Tears the recognizer down completely and replaces it, so a new attempt never reuses one that
     * has been cancelled.
     */
    private fun resetRecognizer() {
        recognizer.stop()
        isRecording = false

        recognizer.cancel()
        recognizer.destroy()

        initRecognizer()
    }

    /**
     * Builds a spelling exercise for the sticker phrase. Symbols are prefilled and locked, and
     * every other character gets its own one-character box, except in Japanese and Korean, which
     * use one free-text box. The watchers, key listeners and check button share the answer map and
     * the character list.
     */
    private fun showSpellDialog(language: String, caption: String) {
        // The filtered, lower-cased phrase is split into characters by compareManager, so a
        // sticker dialog must already have set compareManager.
        val welfareCaption: String = Method.symbolFilter(language, caption).toLowerCase()
        val rightRandomCharList = ArrayList(compareManager.getPerChar(welfareCaption))
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_sticker_spell, true)
        view?.let {
            val img_speaker = it.findViewById(R.id.img_speaker) as ImageView
            val img_collection = it.findViewById(R.id.img_collection) as ImageView
            val tv_title = it.findViewById(R.id.tv_title) as TextView
            val tv_topic = it.findViewById(R.id.tv_topic) as TextView
            val tv_hint = it.findViewById(R.id.tv_hint) as TextView
            val tv_correct_result = it.findViewById(R.id.tv_correct_result) as TextView
            val tv_check = it.findViewById(R.id.tv_check) as TextView
            val tv_speak_all = it.findViewById(R.id.tv_speak_all) as TextView
            val tv_repeat = it.findViewById(R.id.tv_repeat) as TextView
            val group_correct = it.findViewById(R.id.group_correct) as Group
            val glt_sticker_word = it.findViewById(R.id.gl_group) as GridLayout
            val scrollView: ScrollView = it.findViewById(R.id.scrollView)

            img_speaker.visibility = View.GONE
            img_collection.visibility = View.GONE
            group_correct.visibility = View.GONE
            tv_title.text = getString(R.string.practice_spell)
            tv_topic.text = stickerCaptionTranslation
            // Caption indexes whose characters come prefilled, mapped to those characters, in
            // ascending order.
            val answerList = Method.getSymbolIndex(language, caption).toSortedMap()
            // Columns that fit 85% of the screen width in cells of getPixel(35). For example, 1080
            // pixels and a 105-pixel cell give 918 / 105 = 8.7, which becomes 8.
            val columnCount = (resources.displayMetrics.widthPixels * 0.85 / getPixel(mActivity, 35)).toInt()
            val fitSpellPost = ScrollHeightRunnable(columnCount, scrollView, glt_sticker_word, this, language, caption, rightRandomCharList)
            glt_sticker_word.columnCount = columnCount
            // The posted runnable runs after the grid is laid out, when its height can be
            // measured.
            glt_sticker_word.post(fitSpellPost)
            var count = 0
            // Japanese and Korean get one box 70% of the screen wide. The hint gives the number of
            // characters expected after symbols are filtered out.
            if (language == "ja" || language == "ko") {
                val lp = LinearLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.7).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                lp.weight = 1f
                lp.gravity = Gravity.CENTER
                val tempLayout = LinearLayout(mActivity)
                tempLayout.orientation = LinearLayout.VERTICAL
                tempLayout.layoutParams = lp

                val wordTextView = EditText(mActivity)
                wordTextView.id = 0
                wordTextView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                wordTextView.layoutParams = lp
                wordTextView.inputType = EditorInfo.TYPE_CLASS_TEXT

                tempLayout.addView(wordTextView)
                glt_sticker_word.addView(tempLayout)

                tv_hint.visibility = View.VISIBLE
                tv_hint.text = getString(R.string.word_hint_count, Method.symbolFilter(language, caption).length)
            } else {
                // One box per caption character. The number under each box counts letters within a
                // word.
                for (i in 0 until caption.length) {
                    val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    lp.weight = 1f
                    lp.gravity = Gravity.CENTER
                    val tempLayout = LinearLayout(mActivity)
                    tempLayout.orientation = LinearLayout.VERTICAL
                    tempLayout.layoutParams = lp
                    val wordTextView = EditText(mActivity)
                    wordTextView.id = i
                    wordTextView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    lp.width = getPixel(mActivity, 30)
                    wordTextView.layoutParams = lp
                    wordTextView.inputType = EditorInfo.TYPE_CLASS_TEXT
                    val numberTextView = TextView(mActivity)
                    numberTextView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    numberTextView.layoutParams = lp
                    numberTextView.text = (++count).toString()
                    tempLayout.addView(wordTextView)
                    tempLayout.addView(numberTextView)
                    // A prefilled character is locked and unnumbered. An apostrophe or hyphen
                    // gives back the number it took, so in "don't" the t is numbered 4. Any other
                    // prefilled symbol restarts the count at 1.
                    if (answerList.containsKey(i)) {
                        wordTextView.setText(answerList[i])
                        wordTextView.isEnabled = false
                        wordTextView.background = resources.getDrawable(android.R.color.transparent, null)
                        numberTextView.visibility = View.GONE
                        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        wordTextView.layoutParams = lp
                        if (caption[i].toString() == "’"
                                || caption[i].toString() == "-"
                                || caption[i].toString() == "'") {
                            count--
                        } else {
                            count = 0
                        }
                    }
                    // A blank becomes a locked two-space cell that restarts the numbering. Letters
                    // accept one character each.
                    if (caption[i].toString().isBlank()) {
                        wordTextView.setText("  ")
                        wordTextView.isEnabled = false
                        wordTextView.background = resources.getDrawable(android.R.color.transparent, null)
                        numberTextView.visibility = View.GONE
                        count = 0
                        wordTextView.filters = arrayOf(InputFilter.LengthFilter(2))// 限制長度為2
                    } else {
                        wordTextView.filters = arrayOf(InputFilter.LengthFilter(1))// 限制長度為1
                    }
                    glt_sticker_word.addView(tempLayout)

                    wordTextView.addTextChangedListener(SpellEditTextWatcher(wordTextView, answerList, glt_sticker_word, scrollView, this, language, caption, rightRandomCharList))
                    wordTextView.setOnKeyListener(SpellKeyListener(wordTextView, answerList, glt_sticker_word, this, language, caption, rightRandomCharList))
                }
            }
            // 取得第一個要輸入的欄位
            val childCount = caption.length
            for (i in 0 until childCount) {
                // 取得第i個格子
                val editLayout = glt_sticker_word.getChildAt(i) as? LinearLayout
                val editTextEnable = editLayout?.getChildAt(0)?.isEnabled ?: false
                if (editTextEnable) {
                    editLayout?.requestFocus()
                    break
                }
            }

            img_speaker.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    speakText(language, caption)
                }
            })
            tv_repeat.setOnClickListener(SpellDialogCancelClickListener)
            tv_check.setOnClickListener(SpellAnswerClickListener(img_speaker, tv_hint, answerList, glt_sticker_word, tv_speak_all, tv_correct_result, group_correct, tv_repeat, tv_check, this, language, caption, rightRandomCharList))
        }
    }

    /**
     * Reuses the current speech engine unless isReset is set. Result 4 requests the language
     * install and rebuilds with isCheck true, so the install is not requested again. Any other
     * non-zero result rebuilds the engine. A rebuild speaks the given text only after
     * initialization succeeds.
     */
    fun speakText(language: String, text: String, rate: Float = 1.0f, isReset: Boolean = false, isCheck: Boolean = false) {
        if (this::ttsManager.isInitialized && !isReset) {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val errorCode = ttsManager.speakText(text)
            if (errorCode == 4) {
                (mActivity as? MainActivity)?.installTtsLanguage(language)
                // The rebuild is given empty text, so the failed phrase is not repeated.
                speakText(language, "", 1.0f, true, true)
            } else if (errorCode != 0) {
                speakText(language, "", 1.0f, true)
            }
        } else {
            if (::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            ttsManager = TextToSpeechManager(mActivity, object : TextToSpeechManager.SpeakerListener {
                override fun initSuccess() {
                    ttsManager.setSpeechRate(rate)
                    ttsManager.setLanguage(language)
                    val result = ttsManager.speakText(text)
                    when (result) {
                        4 -> {
                            if(!isCheck) {
                                (mActivity as? MainActivity)?.installTtsLanguage(language)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Moves forward past prefilled indexes and blanks to the next box that takes input. For "a b"
     * with nothing prefilled, starting at 1 skips the blank and returns 2. Past the caption's end
     * only the answer map is checked.
     */
    fun getNextFocusEditTextID(from: Int, answerList: SortedMap<Int, String>, symbolFilterCaption: String, completion: (Int) -> Unit) {
        val item = answerList.containsKey(from)
        val check = from < symbolFilterCaption.length && symbolFilterCaption[from].toString().isBlank()
        if (!item && !check) {
            completion(from)
        } else {
            //  item --> 輸入答案 \n  check --> 空白
            getNextFocusEditTextID(from + 1, answerList, symbolFilterCaption, completion)
        }
    }

    /**
     * Moves backward in the same way. Index 0 is never treated as a blank, so it is returned
     * unless it is prefilled.
     */
    fun getLastFocusEditTextID(from: Int, answerList: SortedMap<Int, String>, symbolFilterCaption: String, completion: (Int) -> Unit) {
        val item = answerList.containsKey(from)
        val check = from > 0 && symbolFilterCaption[from].toString().isBlank()
        if (!item && !check) {
            completion(from)
        } else {
            //  item --> 輸入答案 \n  check --> 空白
            getLastFocusEditTextID(from - 1, answerList, symbolFilterCaption, completion)
        }
    }

    /**
     * Calls every other member. It stops without calling if the audio and camera permissions are
     * not granted.
     */
    private fun showPhoneCallList() {
        for (m in members) {
            if (m.userID != userID) {
                if (!Method.requestPermission(mActivity, *arrayOf(PERMISSION_RECORD_AUDIO, PERMISSION_CAMERA))) {
                    return
                }
                doVideoLearn(m)
            }
        }
    }

    /**
     * Starts CallingActivity as host toward the member, showing the nickname if there is one and
     * the name otherwise. Request 10 makes the return reload the messages.
     */
    private fun doVideoLearn(m: ChatRoomDetailRes.Member) {
        val bundle = Bundle()
        bundle.putBoolean("isHost", true)
        bundle.putString("targetID", m.userID)
        bundle.putInt("DialType", dialType)
        bundle.putString("RoomID", roomID)
        val name = if (m.nickname.isNotEmpty()) m.nickname else m.name
        bundle.putString("Name", name)
        bundle.putString("Photo", m.photo)
        startActivityForResult(Intent(mActivity, CallingActivity::class.java).putExtras(bundle), 10)
    }

    /**
     * position indexes newGetMsgList. Resend posts the row again with its old send time so sendMsg
     * can find it. Delete removes the stored copy, the displayed row and the matching resendMsg
     * entry.
     */
    private fun showResendDialog(list: ArrayList<String>, position: Int) {
        val dialog = DialogManager.getInstance().showList(mActivity, list.toTypedArray())
        dialog?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, which: Int, id: Long) {
                val targetGetMsgListFlag = newGetMsgList[position]
                if (which == 0) {
                    sendMsg(targetGetMsgListFlag.list.type, targetGetMsgListFlag.list.text, targetGetMsgListFlag.list.sendTime, true)
                } else {
                    DataManager.getInstance().deleteResendMessage(roomID, targetGetMsgListFlag.list.sendTime, targetGetMsgListFlag.list.text)
                    newGetMsgList.removeAt(position)
                    // 因為有double的物件重複 所以需要一併刪除 resendMsg
                    var resendPosition = -1
                    // Matches on text and send time. If several entries match, the last one is
                    // removed.
                    for ((index, getMsgListFlag) in resendMsg.withIndex()) {
                        if (targetGetMsgListFlag.list.text == getMsgListFlag.list.text && targetGetMsgListFlag.list.sendTime == getMsgListFlag.list.sendTime) {
                            resendPosition = index
                        }
                    }
                    if (resendPosition != -1) {
                        resendMsg.removeAt(resendPosition)
                    }
                }
                adapter.notifyDataSetChanged()
                DialogManager.getInstance().cancelDialog()
            }
        })
    }

    /**
     * position indexes getMsgList, and the action for the chosen index depends on the menu code
     * chosen in onMessage.
     */
    private fun showListDialog(list: ArrayList<String>, position: Int, type: Int) {
        val dialog = DialogManager.getInstance().showList(mActivity, list.toTypedArray())
        dialog?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, which: Int, id: Long) {
                DialogManager.getInstance().cancelDialog()
                val target = getMsgList[position]
                when (type) {
                    1 -> when (which) {
                        0 -> copyText(target.text)
                        1 -> showDeleteDialog(position)
                        2 -> showTransit(position)
                    }
                    2 -> when (which) {
                        0 -> sendMsg(target.type, target.text)
                        1 -> showDeleteDialog(position)
                        2 -> showWithdrawDialog(position)
                        3 -> showTransit(position)
                    }
                    3 -> when (which) {
                        0 -> showDeleteDialog(position)
                        1 -> showTransit(position)
                        2 -> showWithdrawDialog(position)
                    }
                    4 -> when (which) {
                        0 -> copyText(target.text)
                        1 -> showDeleteDialog(position)
                        2 -> showWithdrawDialog(position)
                        3 -> showTransit(position)
                    }
                    5 -> showDeleteDialog(position)
                    6 -> when (which) {
                        0 -> showDeleteDialog(position)
                        1 -> showWithdrawDialog(position)
                    }
                }
            }
        })
    }

    /**
     * Enters forwarding mode with the tapped message already selected. It closes the sticker
     * panel, swaps the input row for the forward buttons and sets roomStatus 3.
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
        roomStatus = 3
    }

    private fun copyText(text: String) {
        val clipData = ClipData.newPlainText("copiedText", text)
        cbMgr.setPrimaryClip(clipData)
    }

    /**
     * Drops each pending message that a merged page already contains, matching by hash and text,
     * and deletes its stored copy. The rest stay in their original order.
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

    /**
     * After confirmation, asks the server to delete the message by hash. The success result shows
     * a toast and reloads the messages.
     */
    private fun showDeleteDialog(position: Int) {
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

    /**
     * After confirmation, asks the server to withdraw the message by hash. The success result sets
     * isWithdraw and reloads.
     */
    private fun showWithdrawDialog(position: Int) {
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


    /**
     * Offers the subscription page. Subscribing closes every dialog and opens InAppPayActivity
     * with request code 0, which onActivityResult does not handle.
     */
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

            // An empty nickname is replaced by name in the field itself, so later dialogs show
            // name as well.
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

                // The home page mode is 1 for room type 4, 0 for type 5 and 2 for any other type.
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

            btn_save.setOnClickListener(SaveNickNameClickListener(ed_setNickName, this@ChatRoomFragment))

            img_clear.setOnClickListener {
                ed_setNickName.setText("")
            }
        }
    }


    /**
     * Status 0 loads the first page, 1 refreshes up to the newest message, and 2 loads older
     * messages before the oldest one held. With one message or none, every call becomes status 0
     * with an empty hash. For example, getMsg(2) with 35 messages sends getMsgList[0].hash and a
     * limit of 20.
     */
    internal fun getMsg(status: Int){
        // 取得歷史訊息
        var mStatus = status
        if(getMsgList.size <= 1)
            mStatus = 0

        val lastHash: String = if(mStatus != 0){
            getMsgList[0].hash
        }else{
            ""
        }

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




    /**
     * Shows the message at once as a pending row, stores it locally for resending, then posts it.
     * The send time in milliseconds is used as both its provisional hash and its time, and the
     * confirmation is matched back by that value and the text.
     */
    internal fun sendMsg(type: Int, msg : String, resendOldTime: Long=0, isResend: Boolean=false){
        // Only spaces are removed before the check, so text made only of spaces is never sent.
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

        // Reports the newest server message before this send to the listener.
        if (this::callbackListener.isInitialized){
            if(getMsgList.size > 0){
                lastMessage = getMsgList[getMsgList.size-1].text
                lastType = getMsgList[getMsgList.size-1].type
                callbackListener.practicePosition(lastType,lastMessage,roomID)
            }
        }

        //確認這筆資訊是否是重寄訊息，搜尋newGetMsgList

        if(isResend){
            // A resend finds its row by the old send time and text and marks it as sending again.
            val newMsg = newGetMsgList.firstOrNull { it.list.sendTime == resendOldTime && it.list.text == msg }
            if(newMsg != null){
                newMsg.apply {
                    this.isNewMsg = true
                    this.isResend = false
                }
            }

            // The stored copy is moved to the new send time and content.
            var msgStr = Gson().toJson(sendMessage)
            DataManager.getInstance().updateResendMessage(
                    roomID,
                    resendOldTime,
                    msg,
                    sendTime.toLong(),
                    msgStr
            )
            // The new time is written into the pending entry, which may be the same object as the
            // row above, so the confirmation, matched by this time, finds it.
            val msgResend = resendMsg.firstOrNull { it.list.sendTime == resendOldTime && it.list.text == msg }
            if(msgResend != null){
                msgResend.apply {
                    this.list.sendTime = sendTime.toLong()
                }
            }
        }else{
            // A new send adds one object to both newGetMsgList and resendMsg, so a flag changed
            // through either list shows in both.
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
        // Posted so the jump to the last row happens after the list has laid out the new row.
        view!!.findViewById<SizeChangeListView>(R.id.listView).post {
            view!!.findViewById<SizeChangeListView>(R.id.listView).setSelection(
                adapter.count - 1
            )
        }
        // Only text input is cleared. Photo and sticker sends leave the input box alone.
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




    /**
     * Marks this room as the current notify ID while the screen is visible. On the first start
     * with more than 20 unread messages, it fetches them all plus 20 more; for example, 35 unread
     * gives a limit of 55. Otherwise it does a single refresh.
     */
    override fun onStart() {
        super.onStart()
        // 設定目前聊天室的通知ID
        DataManager.getInstance().notifyID = roomID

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
            // Also reached on the start after a large unread fetch, because that path leaves
            // onBack true.
            if (onBack){
                getMsg(1)
                onBack = false
            }
        }
        DataManager.getInstance().getLocalDataByID(ChatRoomDetailRes::class.java, roomID)

    }

    /**
     * Dispatches on the type of arg. Room results are applied only when they match this room's ID
     * and type, and view work is posted to the main thread.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is ChatRoomDetailRes) {
            if (arg.status == 0) {
                if (arg.result.roomID == roomID && arg.result.roomType == roomType) {
                    mActivity.runOnUiThread(update1(arg))
                }
            }
        } else if (arg is ChatRoomPartnerStatusRes) {
            // Mode 1 starts the call: directly after the permission check when VideoLearn was set,
            // otherwise through showPhoneCallList. Any other mode only shows a "not learning"
            // toast.
            mActivity.runOnUiThread {
                DialogManager.getInstance().cancelLoading()
                when (arg.status) {
                    0 -> when (arg.result.mode) {
                        1 -> if (isVideoLearn) {
                            isVideoLearn = false
                            val m = arrayOf(PERMISSION_RECORD_AUDIO, PERMISSION_CAMERA)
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
                    val listView = view!!.findViewById<SizeChangeListView>(R.id.listView) ?: return
                    // The scroll position is read before the merge is posted, so the merge can put
                    // the view back.
                    firstVisible = listView.firstVisiblePosition
                    lastVisible = listView.lastVisiblePosition
                    topVisible = if (listView.getChildAt(0) != null) listView.getChildAt(0).top else 0
                    val canScroll = lastVisible < adapter.count
                    val length = arg.result.message.size
                    mActivity.runOnUiThread(updateLambda1(length, listView, canScroll, arg))
                }
            }
        } else if (arg is ChatRoomMsgWithdrawRes) {
            // A withdraw reloads the messages so the withdrawn text is replaced.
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
            // Moves the confirmed pending message into getMsgList and rebuilds the displayed list,
            // then refreshes from the server to replace it with the stored version.
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    // Find the pending resend whose send time and text match the confirmed message
                    var index = -1
                    for ((i, getMsgListFlag) in resendMsg.withIndex()) {
                        val hash = getMsgListFlag.list.sendTime
                        val checkHash = arg.result?.hash
                        if (checkHash != null && hash == checkHash.toLong() && getMsgListFlag.list.text == arg.result.message)
                            index = i
                    }
                    if (index != -1) {
                        getMsgList.add(resendMsg[index].list)
                        resendMsg.removeAt(index)
                    }
                    newGetMsgList.clear()
                    getMsgList.forEach {
                        newGetMsgList.add(GetMsgListFlag(it))
                    }
                    newGetMsgList.addAll(resendMsg)
                    adapter.notifyDataSetChanged()
                    arg.result?.hash?.let { sentMsgList.remove(it) }
                    getMsg(1)
                }
            }
        } else if (arg is ChatRoomMsgSendReq) {
            // The request itself comes back here: its row stops showing as sending and is offered
            // for resending.
            mActivity.runOnUiThread {
                newGetMsgList.firstOrNull { it.list.sendTime == arg.hash.toLong() && it.list.text == arg.message }?.let {
                    it.isNewMsg = false
                    it.isResend = true
                }
                adapter.notifyDataSetChanged()
            }
        } else if (arg is ChatRoomMsgCheckRes) {
            // Pending messages reported as sent are dropped, and the displayed list is rebuilt
            // without them.
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    arg.result?.message?.let { messages ->
                        messages.forEach { msg ->
                            if (msg.isSended) {
                                resendMsg.firstOrNull { it.list.sendTime == msg.sendTime.toLong() && it.list.text == msg.content }?.let {
                                    resendMsg.remove(
                                        it
                                    )
                                }
                            }
                        }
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
            // Restores the saved draft for this room, with the cursor at the end.
            if (arg.id == roomID) {
                mActivity.runOnUiThread {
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
                    DataManager.getInstance().doChatRoomDetail(ChatRoomDetailReq(roomID, roomType))
                    Toast.makeText(mActivity, getString(R.string.success_modify), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (arg is StudyCollectionCheckRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    isCollection = arg.result.isAdded
                    setCollection(type = 0)
                }
            }
        } else if (arg is InAppPayMemberRes) {
            if (arg.status == 0) {
                isMember = arg.result.isMember
            }
        } else if (arg is NotifyMsg) {
            // Mode 101 and 102 notifications for this room trigger a refresh. Only 101 shows the
            // "new message" label when the view is not at the bottom.
            if (arg.mode == 101 || arg.mode == 102) {
                if (arg.roomID == roomID && arg.roomType == roomType) {
                    if (arg.mode == 101) newMessage = true
                    getMsg(1)
                }
            }
        } else if (arg is ErrorMsg) {
            // Any error ends VideoLearn mode and shows the message.
            mActivity.runOnUiThread {
                isVideoLearn = false
                Toast.makeText(mActivity, arg.msg, Toast.LENGTH_SHORT).show()
            }
        } else if (arg is LocalData) {
            // Cached results are handled like live ones: the room detail goes through the same
            // runnable and membership sets isMember.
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

    /**
     * Leaving the screen clears the notify ID, stores the input text as a draft for this room, and
     * saves a sticker collection change that a dismiss did not save.
     */
    override fun onStop() {
        super.onStop()
        Method.hideKeyBoard(mActivity)
        DataManager.getInstance().notifyID = ""
        DataManager.getInstance().recordMessage(roomID, view!!.findViewById<EditText>(R.id.ed_message)!!.text.toString())
        if (stickerCaption.isNotEmpty())
            setCollection(type = 1, caption = stickerCaption, languageCode = stickerLanguageCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        System.gc()
        if (this::ttsManager.isInitialized) {
            ttsManager.releaseSpeaker()
        }
    }

    /**
     * Plain setter for roomStatus, named so it does not clash with the property's renamed JVM
     * setter.
     */
    fun setRoomStatus(status: Int) {
        roomStatus = status
    }

    // The "more" button switches between the function panel and the keyboard.
    private fun setPageListener() {
        PanelToggleClickListener(this).onClick(requireView().findViewById(R.id.img_more))
    }

    /**
     * Room detail from the server: the members (calls, partner name), the notice state shown in
     * the panel and the recently used stickers; the title bar is then set as for the cached detail.
     */
    private fun update1(arg: ChatRoomDetailRes) = Runnable {
        members = arg.result.members
        // The panel is rebuilt only when the notice state actually changes.
        if (hasNotice != arg.result.hasNotice) {
            hasNotice = arg.result.hasNotice
            initPanel()
        }
        // Server recents are taken only while the list is empty, so a list that is already filled
        // is not replaced.
        if (recentlyUsedStickers.isEmpty() && arg.result.RecentlyUsedStickers.isNotEmpty()) {
            recentlyUsedStickers.addAll(arg.result.RecentlyUsedStickers)
            setRecentlyTexture()
        }
        RoomDetailRunnable(this, LocalData(arg)).run()
    }

    /**
     * Merges a page of messages: mode 2 puts older messages in front, the other modes replace the
     * list up to the newest. Confirmed resends leave the pending list, which stays at the end.
     * The list keeps its place unless this is the first load, the user sent something or is at the
     * bottom; a message searched for but not loaded yet makes it load older pages until found.
     */
    private fun updateLambda1(length: Int, listView: SizeChangeListView, canScroll: Boolean, arg: ChatRoomMsgRes) = Runnable {
        // Loading flag: false while the page is being merged.
        val result = arg.result ?: return@Runnable
        afterLoad = false
        if (result.mode == 2) {
            getMsgList.addAll(0, result.message.toList())
            // For example, 25 unread out of 30 held puts the marker at 5. Prepending 20 older
            // messages moves it to 25.
            unReadPosition += length
        } else {
            getMsgList.clear()
            getMsgList.addAll(result.message)
        }
        // The first page marks where the unread messages start.
        if (firstRunUnRead == 0 && unReadNum > 0) {
            firstRunUnRead = unReadNum
            unReadPosition = getMsgList.size - unReadNum
        }
        // Confirmed pending messages are removed before the rebuild, so they do not appear twice.
        checkMsg()
        newGetMsgList.clear()
        getMsgList.forEachIndexed { i, message ->
            newGetMsgList.add(GetMsgListFlag(message, firstRunUnRead > 0 && i == unReadPosition))
        }
        newGetMsgList.addAll(resendMsg)
        adapter.notifyDataSetChanged()

        if (searchMsgRun) {
            // The searched message was found in this page, so the list jumps to it and the search
            // ends.
            val index = getMsgList.indexOfFirst { it.hash == searchMsgHash }
            if (index != -1) {
                searchMsgRun = false
                listView.setSelection(index)
            } else if (length > 0 && getMsgList.size > 1) {
                getMsg(2)
            } else {
                searchMsgRun = false
            }
        } else if (result.mode == 2) {
            // Keeps the same message on screen after older rows are inserted above. For example,
            // row 3 at offset -12 becomes row 23 at -12 after 20 rows are added.
            listView.setSelectionFromTop(firstVisible + length, topVisible)
        } else if (getMsgListOldSize == 0 && firstRunUnRead > 0 && unReadPosition >= 0) {
            listView.setSelection(unReadPosition)
        } else if (getMsgListOldSize == 0 || isLocationSend || isBottom || !canScroll) {
            listView.setSelection(adapter.count - 1)
        } else {
            listView.setSelectionFromTop(firstVisible, topVisible)
            if (newMessage) tv_newMessage.visibility = View.VISIBLE
        }

        if (getMsgList.isNotEmpty() && this::callbackListener.isInitialized) {
            lastMessage = getMsgList[getMsgList.size - 1].text
            lastType = getMsgList[getMsgList.size - 1].type
            callbackListener.practicePosition(lastType, lastMessage, roomID)
        }
        // These are recorded for the next merge, and the one-shot flags are reset.
        getMsgListOldSize = getMsgList.size
        totalItemSize = adapter.count
        newMessage = false
        isLocationSend = false
        isWithdraw = false
        isDelete = false
        afterLoad = true
    }

    /**
     * Search results are applied by SearchResultRunnable.
     */
    private fun update11(arg: ChatRoomMsgSearchRes) = SearchResultRunnable(this, arg)

    /**
     * Cached room detail goes through the same runnable as live detail.
     */
    private fun update15(arg: LocalData) = update1(arg.res as ChatRoomDetailRes)
}

// Plays the sticker text, cycling the playback speed on each click.
class StickerVoiceClickListener(private val fragment: ChatRoomFragment,
                                private val languageCode: Int,
                                private val stickerClick: String,
                                private val language: String,
                                private val stickerTranslation: String) : View.OnClickListener {
    /**
     * Starts at full speed, so clicks cycle 0.5, then 0.8, then 1.0. Only these exact literals are
     * ever assigned, so the float comparisons match.
     */
    private var stickerSpeed = 1.0f

    override fun onClick(v: View?) {
        when (stickerSpeed) {
            0.5f -> {
                stickerSpeed = 0.8f
                Method.showBottomToast(fragment.context, fragment.getString(R.string.slow_playback2))
            }
            0.8f -> {
                stickerSpeed = 1.0f
                Method.showBottomToast(fragment.context, fragment.getString(R.string.slow_playback3))
            }
            else -> {
                stickerSpeed = 0.5f
                Method.showBottomToast(fragment.context, fragment.getString(R.string.slow_playback1))
            }
        }
        // Speaks the sticker phrase with the current engine at the new speed.
        fragment.speakText(language, stickerClick, stickerSpeed, false, false)
    }
}
