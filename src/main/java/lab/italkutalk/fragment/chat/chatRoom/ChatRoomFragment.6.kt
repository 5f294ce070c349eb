package lab.italkutalk.fragment.chat.chatRoom

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import java.util.SortedMap
import lab.italkutalk.R
import lab.italkutalk.activity.CallingActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.chatRoom.ChatRoomDetailRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_CAMERA
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO

class ChatRoomFragment : ObserverFragment() {
    private lateinit var compareManager: StringCompareManager
    private var dialType: Int = 1
    private lateinit var members: Array<ChatRoomDetailRes.Member>
    private lateinit var userID: String
    var newGetMsgList = arrayListOf<GetMsgListFlag>()
    val getMsgList = arrayListOf<ChatRoomMsgRes.Message>()
    private var tv_correct_result: TextView? = null
    private var img_speaker: ImageView? = null
    private var stickerCaptionTranslation: String = ""
    private lateinit var roomID: String
    private lateinit var ttsManager: TextToSpeechManager
    var resendMsg = arrayListOf<GetMsgListFlag>()

    /**
     * Builds a fill-in-the-letters quiz for caption. Symbols from getSymbolIndex come pre-filled
     * and locked, so only the other cells take input.
     */
    private fun showSpellDialog(language: String, caption: String) {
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
            val answerList = Method.getSymbolIndex(language, caption).toSortedMap()
            // About 85% of the screen width divided by the 35 cell size. For example, a 1080 px
            // width with a 105 px cell gives 918 / 105 = 8.74, so 8 columns.
            val columnCount = (resources.displayMetrics.widthPixels * 0.85 / getPixel(mActivity, 35)).toInt()
            val fitSpellPost = SpellPostRunnable(columnCount, scrollView, glt_sticker_word, this, language, caption, rightRandomCharList)
            glt_sticker_word.columnCount = columnCount
            glt_sticker_word.post(fitSpellPost)
            var count = 0
            // Japanese and Korean get a single free-text box with id 0 instead of one cell per
            // character. The hint shows the filtered caption length.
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
                for (i in 0 until caption.length) {
                    // This one params object is shared by the cell layout, its EditText and its
                    // number label, so later width and gravity changes apply to all three.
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
                    // Numbers count letters within a word. For "it's ok" the labels are 1,2,_,3
                    // then 1,2.
                    numberTextView.text = (++count).toString()
                    tempLayout.addView(wordTextView)
                    tempLayout.addView(numberTextView)
                    if (answerList.containsKey(i)) {
                        wordTextView.setText(answerList[i])
                        wordTextView.isEnabled = false
                        wordTextView.background = resources.getDrawable(android.R.color.transparent, null)
                        numberTextView.visibility = View.GONE
                        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        wordTextView.layoutParams = lp
                        // Apostrophes and hyphens undo the increment so the word keeps counting.
                        // Any other pre-filled symbol restarts numbering at the next letter.
                        if (caption[i].toString() == "’"
                                || caption[i].toString() == "-"
                                || caption[i].toString() == "'") {
                            count--
                        } else {
                            count = 0
                        }
                    }
                    if (caption[i].toString().isBlank()) {
                        wordTextView.setText("  ")
                        wordTextView.isEnabled = false
                        wordTextView.background = resources.getDrawable(android.R.color.transparent, null)
                        numberTextView.visibility = View.GONE
                        count = 0
                        // Two characters are allowed so the preset "  " fits.
                        wordTextView.filters = arrayOf(InputFilter.LengthFilter(2))// 限制長度為2
                    } else {
                        wordTextView.filters = arrayOf(InputFilter.LengthFilter(1))// 限制長度為1
                    }
                    glt_sticker_word.addView(tempLayout)

                    wordTextView.addTextChangedListener(SpellWatcher(wordTextView, answerList, glt_sticker_word, scrollView, this, language, caption, rightRandomCharList))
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

            // img_speaker is hidden above, so this only fires if something shows it again.
            img_speaker.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    speakText(language, caption)
                }
            })
            tv_repeat.setOnClickListener(SpellCloseClickListener)
            tv_check.setOnClickListener(SpellCheckClickListener(img_speaker, tv_hint, answerList, glt_sticker_word, tv_speak_all, tv_correct_result, group_correct, tv_repeat, tv_check, this, language, caption, rightRandomCharList))
        }
    }

    /**
     * isReset forces a new engine. isCheck stops that new engine from asking to install the
     * language again.
     */
    fun speakText(language: String, text: String, rate: Float = 1.0f, isReset: Boolean = false, isCheck: Boolean = false) {
        if (this::ttsManager.isInitialized && !isReset) {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val errorCode = ttsManager.speakText(text)
            // Error 4 asks MainActivity to install the language, then rebuilds the engine with an
            // empty text. The rebuild takes the else branch, so the recursion stops after one
            // level.
            if (errorCode == 4) {
                (mActivity as? MainActivity)?.installTtsLanguage(language)
                speakText(language, "", 1.0f, true, true)
            } else if (errorCode != 0) {
                speakText(language, "", 1.0f, true)
            }
        } else {
            // Speaking waits for initSuccess, so the text is spoken only after the engine is
            // ready.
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
     * Moves right past pre-filled and blank positions. Past the caption end only answerList keys
     * are skipped, so the result can be at or beyond the caption length.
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
     * Moves left past pre-filled and blank positions. At 0 the blank check is false, so if 0 is
     * pre-filled the result is -1.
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

    private fun showPhoneCallList() {
        // Permission is checked before each call. If it is not granted, no further member is
        // called. Every member other than userID gets a call.
        for (m in members) {
            if (m.userID != userID) {
                if (!Method.requestPermission(mActivity, *arrayOf(PERMISSION_RECORD_AUDIO, PERMISSION_CAMERA))) {
                    return
                }
                doVideoLearn(m)
            }
        }
    }

    private fun doVideoLearn(m: ChatRoomDetailRes.Member) {
        val bundle = Bundle()
        bundle.putBoolean("isHost", true)
        bundle.putString("targetID", m.userID)
        bundle.putInt("DialType", dialType)
        bundle.putString("RoomID", roomID)
        // A non-empty nickname is used in place of the name.
        val name = if (m.nickname.isNotEmpty()) m.nickname else m.name
        bundle.putString("Name", name)
        bundle.putString("Photo", m.photo)
        // Request code 10 identifies this call's result.
        startActivityForResult(Intent(mActivity, CallingActivity::class.java).putExtras(bundle), 10)
    }

    private fun showResendDialog(list: ArrayList<String>, position: Int) {
        val dialog = DialogManager.getInstance().showList(mActivity, list.toTypedArray())
        dialog?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, which: Int, id: Long) {
                val targetGetMsgListFlag = newGetMsgList[position]
                // Item 0 resends with the original sendTime and the resend flag. Any other item
                // deletes the message.
                if (which == 0) {
                    sendMsg(targetGetMsgListFlag.list.type, targetGetMsgListFlag.list.text, targetGetMsgListFlag.list.sendTime, true)
                } else {
                    // The stored copy, the list row and the matching resendMsg entry must all go,
                    // or the message reappears.
                    DataManager.getInstance().deleteResendMessage(roomID, targetGetMsgListFlag.list.sendTime, targetGetMsgListFlag.list.text)
                    newGetMsgList.removeAt(position)
                    // 因為有double的物件重複 所以需要一併刪除 resendMsg
                    var resendPosition = -1
                    // A match needs both text and sendTime. If several match, only the last one is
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
                // Runs after either choice, so the list reflects a resend or a removal.
                adapter.notifyDataSetChanged()
                DialogManager.getInstance().cancelDialog()
            }
        })
    }

    private fun showListDialog(list: ArrayList<String>, position: Int, type: Int) {
        val dialog = DialogManager.getInstance().showList(mActivity, list.toTypedArray())
        dialog?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, which: Int, id: Long) {
                // The dialog closes before the action, so any follow-up dialog is not dismissed by
                // it.
                DialogManager.getInstance().cancelDialog()
                val target = getMsgList[position]
                // The meaning of which depends on type. Each branch lists actions in the order the
                // menu strings were built, so reordering a menu needs the same change here.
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
                    // Type 5 has one action, so any row deletes.
                    5 -> showDeleteDialog(position)
                    6 -> when (which) {
                        0 -> showDeleteDialog(position)
                        1 -> showWithdrawDialog(position)
                    }
                }
            }
        })
    }

}
