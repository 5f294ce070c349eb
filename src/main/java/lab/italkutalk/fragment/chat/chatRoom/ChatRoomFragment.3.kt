package lab.italkutalk.fragment.chat.chatRoom

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.SizeChangeListView

class ChatRoomFragment : ObserverFragment() {

    private var roomStatus = 0 // 0 is normal, 1 is search, 2 is texture

    var keyboardType = 0

    var textureStatus: Boolean = false //true is open, false is close

    val getMsgList = ArrayList<ChatRoomMsgRes.Message>() //訊息來源

    /**
     * "rc" stands for recently used textures and is the starting type. A sticker tab replaces it
     * with a language code.
     */
    var textureType = "rc"

    private var textureLanguageArray = ArrayList<String>()

    private val checkBoxChecked = SetCheckBox(ArrayList(), ArrayList(), ArrayList())

    private fun setListen() {
        // ---------------------------------------------- image ------------------------------------- //

        // 觸發更多選單
        view!!.findViewById<ImageView>(R.id.img_more).setOnClickListener { setPageListener() }

        // 點撃編輯框
        view!!.findViewById<EditText>(R.id.ed_message).setOnClickListener {
            // Tapping the input box closes the more-panel and the texture bar and resets the menu
            // icon, so only the keyboard area stays open.
            keyboardType = 1
            view!!.findViewById<ImageView>(R.id.img_more).setImageResource(R.drawable.menu)
            view!!.findViewById<LinearLayout>(R.id.panelLayout).visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.cl_texture).visibility = View.GONE
            textureStatus = false
        }

        // ---------------------------------------------- button ------------------------------------- //

        // 觸發傳送訊息

        view!!.findViewById<TextView>(R.id.btn_send).setOnClickListener {
            // Blank input sends nothing, but pending messages for this room are resent on every
            // tap, even when nothing was typed.
            if (view!!.findViewById<EditText>(R.id.ed_message).length() > 0) sendMsg(1, view!!.findViewById<EditText>(R.id.ed_message).text.toString())

            // 重送尚未送出的訊息

            DataManager.getInstance().getAllResendMessage(roomID) { }
        }

        // 返回

        view!!.findViewById<ImageButton>(R.id.img_search_back).setOnClickListener { searchFragClose() }

        // 搜尋

        view!!.findViewById<ImageButton>(R.id.img_search_msg).setOnClickListener {
            // The room enters search status before the keyword is checked, so an empty keyword
            // still leaves it in search mode. It only shows a toast and hides the no-result label,
            // with no request sent.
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
                // This mirrors the search button. Returning true consumes only the IME search
                // action, and any other action returns false so the default handling runs.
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

        view!!.findViewById<EditText>(R.id.ed_message_search).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon is visible only while the search box has text.
                view!!.findViewById<ImageView>(R.id.img_search_delete).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // 滾到最下方

        view!!.findViewById<ImageView>(R.id.img_scrollToBottom).setOnClickListener {
            // The message area is anchored above cl_more before the list jumps to the bottom.
            var layoutParams = view!!.findViewById<LinearLayout>(R.id.linearLayout).layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.cl_more)
            // This jumps to the last loaded message. The index is size - 1, so an empty list
            // passes -1.
            view!!.findViewById<SizeChangeListView>(R.id.listView).setSelection(getMsgList.size - 1)
        }

        // 清除搜尋文字

        view!!.findViewById<ImageView>(R.id.img_search_delete).setOnClickListener { view!!.findViewById<EditText>(R.id.ed_message_search).setText("") }

        // 點擊後到最下方

        view!!.findViewById<TextView>(R.id.tv_newMessage).setOnClickListener {
            // The new-message hint is hidden once the list has jumped to the latest message.
            view!!.findViewById<SizeChangeListView>(R.id.listView).setSelection(getMsgList.size - 1)
            view!!.findViewById<TextView>(R.id.tv_newMessage).visibility = View.GONE
        }

        // 外發 - 下一步

        view!!.findViewById<Button>(R.id.btn_transit).setOnClickListener {
            // With nothing selected, the room stays in selection mode so the user can pick
            // messages.
            if (checkBoxChecked.hash.size < 1) {
                Toast.makeText(mActivity as Context?, getString(R.string.at_least_select_one_message), Toast.LENGTH_SHORT).show()
            } else {
                setRoomStatus(0) // change to normal status
                view!!.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE // show fragment
                view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.search)
                // The checkbox flag is turned off before notifyDataSetChanged, so the rows redraw
                // without checkboxes.
                adapter!!.isShowCheckBox = false
                view!!.findViewById<ConstraintLayout>(R.id.cl_btn).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.linearLayout).visibility = View.VISIBLE
                adapter!!.notifyDataSetChanged()
                val bundle = Bundle()
                bundle.putStringArrayList("transitMessage", checkBoxChecked.transitMessage)
                bundle.putIntegerArrayList("sendType", checkBoxChecked.sendType)
                // Only hash is cleared here. The lists were already put into the bundle before
                // this line.
                checkBoxChecked.hash.clear()
                Method.switchTo(mActivity, ChatRoomTransitTagFragment(), bundle)
            }
        }

        view!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener { closeTransmit() }

        setTextureListener()
    }

    private fun setTextureListener() {

        // 開啟逐字稿

        view!!.findViewById<ImageView>(R.id.img_texture).setOnClickListener {
            // The same button toggles the texture bar. Opening it hides the keyboard and the
            // more-panel, and closing it goes through closeTexture.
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
        // This sets roomStatus straight to normal and clears textureStatus, so the next texture
        // tap opens the bar again.
        view!!.findViewById<ConstraintLayout>(R.id.cl_texture).visibility = View.GONE
        roomStatus = 0 // change to normal
        textureStatus = false // close texture
    }

    // 設定逐字稿狀態

    private fun setStickerStatus(number: Int, view: View) {
        // The grid is scrolled to the top before the content changes, so the new set starts at its
        // first item.
        this.view!!.findViewById<GridView>(R.id.gv_texture).smoothScrollToPosition(0)
        // A sticker tab sets textureType to its language code, replacing "rc", which the history
        // button uses for recently used textures.
        textureType = textureLanguageArray[number]
        changeTexture(view, textureType)
    }

    // 設定逐字稿
    private fun setTextureLanguagePosition() {
        // The order of these codes fixes which language each tv_sticker_N shows, and
        // setStickerStatus reads textureLanguageArray[N], so all nine entries must be added before
        // any sticker tab is tapped.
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
        // Any code containing "zh-tw" is shown and used as "zh". set() keeps the list size the
        // same, so replacing an entry during this loop is allowed.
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

}
