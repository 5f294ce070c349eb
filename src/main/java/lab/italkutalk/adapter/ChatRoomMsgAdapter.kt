/*
 * Binds each GetMsgListFlag of list to one recycled row of item_chatroom_msg and routes every tap
 * back through MsgListener by position. getView first decides whether the message is a centred
 * notice. Otherwise it picks the mine or other half of the row by comparing sendID with the
 * signed-in user, then fills either the text view or the photo view of that half. Row state shared
 * with the chat room comes from checked (selected hashes), showCheckBox and the withdraw texts,
 * which the caller sets before rows are drawn. Sticker URLs go through stickerOf and setTexture,
 * which need the itut_sticker arrays assigned beforehand to show bundled drawables.
 */
package lab.italkutalk.adapter

import android.content.res.TypedArray
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Locale

import lab.italkutalk.R
import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum

/**
 * Message rows of a chat room: own messages on the right (with read, sending and resend state),
 * the others' on the left with their avatar (and name in group rooms). Types 9, 100 and 101 and
 * withdrawn messages (the server blanks their text; a blank message can't be sent) are shown as
 * a centred notice. Stickers (type 6, a
 * "Sticker_<language>01_<number>.png" URL) are drawn from the sticker arrays when known.
 */
class ChatRoomMsgAdapter(
    private val context: BaseActivity,
    private val list: ArrayList<ChatRoomFragment.GetMsgListFlag>,
    private val isGroup: Boolean,
    private val checked: ChatRoomFragment.SetCheckBox,
    private val listener: MsgListener
) : BaseAdapter() {

    /**
     * Callbacks of a row, each given the row's position in list. onPhoto and onVoice also get the
     * sticker language and number, which are "" and -1 for anything but a recognised sticker URL.
     */
    interface MsgListener {
        fun onMessage(position: Int)
        fun onPhoto(position: Int, language: String, number: Int)
        fun onHeadPicture(position: Int)
        fun onCheckbox(position: Int)
        fun onVoice(position: Int, language: String, number: Int)
        fun onBackGround()
        fun onResend(position: Int)
    }

    // The chat room reads and sets this flag as showCheckBox, isShowCheckBox and setShowCheckBox().
    @set:JvmName("showCheckBoxValue")
    var showCheckBox = false
    /**
     * Same backing flag as showCheckBox. A change only shows on rows bound afterwards, because
     * getView reads it while binding.
     */
    var isShowCheckBox: Boolean
        get() = showCheckBox
        @JvmName("isShowCheckBoxValue") set(value) {
            showCheckBox = value
        }

    fun setShowCheckBox(show: Boolean) {
        showCheckBox = show
    }

    /**
     * Notice texts for withdrawn messages, own and the other side's. They stay empty until the
     * chat room sets them, and each row takes whatever value they hold when it is bound.
     */
    var withdraw_success = ""
    var withdraw_success_otherside = ""

    /**
     * Sticker drawables per language, indexed by sticker number minus one. While an array is null,
     * stickers of that language fall back to loading the URL.
     */
    var itut_sticker_en: TypedArray? = null
    var itut_sticker_de: TypedArray? = null
    var itut_sticker_es: TypedArray? = null
    var itut_sticker_fr: TypedArray? = null
    var itut_sticker_ja: TypedArray? = null
    var itut_sticker_ko: TypedArray? = null
    var itut_sticker_ru: TypedArray? = null
    var itut_sticker_vi: TypedArray? = null
    var itut_sticker_zh: TypedArray? = null

    // Number of stickers of the language picked in the sticker panel.
    private var textureCount = 0

    /**
     * Read once when the adapter is built, so a later change of the signed-in user is not seen
     * when deciding which messages are mine.
     */
    private val userID = DataManager.instance.sp?.userID ?: ""
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun setTextureCount(count: Int) {
        textureCount = count
    }

    /**
     * Drawable of a sticker URL, or -1 when it is no sticker of a known language and number.
     */
    fun setTexture(name: String): Int {
        val (language, number) = stickerOf(name)
        val array = when (language) {
            "de" -> itut_sticker_de
            "en" -> itut_sticker_en
            "es" -> itut_sticker_es
            "fr" -> itut_sticker_fr
            "ja" -> itut_sticker_ja
            "ko" -> itut_sticker_ko
            "ru" -> itut_sticker_ru
            "vi" -> itut_sticker_vi
            "zh" -> itut_sticker_zh
            else -> null
        } ?: return -1
        // Example: ".../Sticker_ja01_7.png" gives ("ja", 7) and returns the resource at index 6 of
        // itut_sticker_ja. A number of 0, or one above the array length, returns -1, as does a
        // language whose array is null.
        return if (number in 1..array.length()) array.getResourceId(number - 1, -1) else -1
    }

    // Language and 1-based number of a sticker URL; "" and -1 for anything else.
    private fun stickerOf(url: String): Pair<String, Int> {
        // The lazy \w+? stops at the first "01_", so the language keeps no trailing digits;
        // "Sticker_zh01_15.png" yields ("zh", 15). find searches anywhere in the string, so a host
        // or path before the name does not matter.
        val match = Regex("Sticker_(\\w+?)01_(\\d+)\\.png").find(url) ?: return Pair("", -1)
        return Pair(match.groupValues[1], match.groupValues[2].toInt())
    }

    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Holds the row's views so a recycled row is bound without further findViewById lookups. It is
     * stored in the row's tag when the row is inflated.
     */
    private class ViewHolder(v: View) {
        val tv_unread_line: TextView = v.findViewById(R.id.tv_unread_line)
        val tv_notice: TextView = v.findViewById(R.id.tv_notice)
        val ll_row: LinearLayout = v.findViewById(R.id.ll_row)
        val checkbox: CheckBox = v.findViewById(R.id.checkbox)
        val ll_other: LinearLayout = v.findViewById(R.id.ll_other)
        val img_head: ImageView = v.findViewById(R.id.img_head)
        val tv_name: TextView = v.findViewById(R.id.tv_name)
        val tv_other_text: TextView = v.findViewById(R.id.tv_other_text)
        val img_other_photo: ImageView = v.findViewById(R.id.img_other_photo)
        val img_other_voice: ImageView = v.findViewById(R.id.img_other_voice)
        val tv_other_time: TextView = v.findViewById(R.id.tv_other_time)
        val ll_mine: LinearLayout = v.findViewById(R.id.ll_mine)
        val img_resend: ImageView = v.findViewById(R.id.img_resend)
        val tv_read: TextView = v.findViewById(R.id.tv_read)
        val tv_my_time: TextView = v.findViewById(R.id.tv_my_time)
        val tv_my_text: TextView = v.findViewById(R.id.tv_my_text)
        val img_my_photo: ImageView = v.findViewById(R.id.img_my_photo)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are recycled, so every branch below sets each visibility, text and listener again
        // instead of relying on layout defaults.
        val v = convertView ?: View.inflate(context, R.layout.item_chatroom_msg, null).apply { tag = ViewHolder(this) }
        val holder = v.tag as ViewHolder
        val flag = list[position]
        val msg = flag.list
        val isMine = msg.sendID == userID

        // The unread divider follows the flag's unRead value on every bind.
        holder.tv_unread_line.visibility = if (flag.unRead) View.VISIBLE else View.GONE
        // Taps on the row outside views with their own listeners report onBackGround.
        v.setOnClickListener { listener.onBackGround() }

        // Empty text is checked before type, so an emptied type 9 message shows the withdraw text.
        // Type 9 texts "2", "3" and "4" become call notices, and any other type 9 text is shown as
        // sent.
        val notice = when {
            msg.text.isEmpty() -> if (isMine) withdraw_success else withdraw_success_otherside
            msg.type == 9 -> when (msg.text) {
                "2" -> context.getString(R.string.video_learn_msg_call_ended)
                "3" -> context.getString(R.string.video_learn_msg_call_canceled)
                "4" -> context.getString(R.string.video_learn_msg_no_reply)
                else -> msg.text
            }
            msg.type == 100 || msg.type == 101 -> msg.text
            else -> null
        }
        // A notice row hides the whole message layout and returns before the checkbox, listeners
        // and content are set.
        if (notice != null) {
            holder.tv_notice.visibility = View.VISIBLE
            holder.tv_notice.text = notice
            holder.ll_row.visibility = View.GONE
            return v
        }
        holder.tv_notice.visibility = View.GONE
        holder.ll_row.visibility = View.VISIBLE

        holder.checkbox.visibility = if (showCheckBox) View.VISIBLE else View.GONE
        // Selection survives recycling because it is looked up by message hash in checked rather
        // than kept in the view.
        holder.checkbox.isChecked = checked.hash.contains(msg.hash)
        holder.checkbox.setOnClickListener { listener.onCheckbox(position) }

        // Language and number are parsed only for type 6; every other type gets ("", -1), which
        // also hides the voice icon below.
        val (language, number) = if (msg.type == 6) stickerOf(msg.text) else Pair("", -1)
        val text: TextView
        val photo: ImageView
        if (isMine) {
            holder.ll_other.visibility = View.GONE
            holder.ll_mine.visibility = View.VISIBLE
            text = holder.tv_my_text
            photo = holder.img_my_photo
            holder.tv_my_time.text = timeFormat.format(msg.sendTime)
            holder.img_resend.visibility = if (flag.isResend) View.VISIBLE else View.GONE
            holder.img_resend.setOnClickListener { listener.onResend(position) }
            // Priority: a message waiting to be resent shows no status, one still being sent shows
            // the sending text, otherwise "read" appears once any readRecord entry is someone
            // other than the user.
            holder.tv_read.text = when {
                flag.isResend -> ""
                flag.isNewMsg -> context.getString(R.string.sending)
                msg.readRecord.any { it != userID } -> context.getString(R.string.read)
                else -> ""
            }
        } else {
            holder.ll_mine.visibility = View.GONE
            holder.ll_other.visibility = View.VISIBLE
            text = holder.tv_other_text
            photo = holder.img_other_photo
            holder.tv_other_time.text = timeFormat.format(msg.sendTime)
            // Sender names appear only in group rooms.
            holder.tv_name.visibility = if (isGroup) View.VISIBLE else View.GONE
            holder.tv_name.text = msg.sendName
            // Senders without a photo get the default avatar.
            if (msg.sendPhoto.isEmpty()) holder.img_head.setImageResource(R.drawable.person3)
            else AsyncImageLoader.loadImage(holder.img_head, msg.sendPhoto)
            holder.img_head.setOnClickListener { listener.onHeadPicture(position) }
            // The voice icon shows only for the other side's stickers whose URL matched the
            // sticker pattern; the own half has no voice icon.
            holder.img_other_voice.visibility = if (number != -1) View.VISIBLE else View.GONE
            holder.img_other_voice.setOnClickListener { listener.onVoice(position, language, number) }
        }

        // Types 2 and 6 are images. Type 6 first tries the bundled drawable and only loads from
        // the URL (with the Sticker method) when setTexture gives -1, while type 2 always loads as
        // a photo.
        if (msg.type == 2 || msg.type == 6) {
            text.visibility = View.GONE
            photo.visibility = View.VISIBLE
            val sticker = if (msg.type == 6) setTexture(msg.text) else -1
            if (sticker != -1) photo.setImageResource(sticker)
            else AsyncImageLoader.loadImage(photo, msg.text, if (msg.type == 6) ImageMethodEnum.Sticker else ImageMethodEnum.Photo)
            photo.setOnClickListener { listener.onPhoto(position, language, number) }
            // A long press on either content view reports onMessage and returns true, so the press
            // is consumed.
            photo.setOnLongClickListener {
                listener.onMessage(position)
                true
            }
        } else {
            photo.visibility = View.GONE
            text.visibility = View.VISIBLE
            text.text = msg.text
            text.setOnLongClickListener {
                listener.onMessage(position)
                true
            }
        }
        return v
    }
}
