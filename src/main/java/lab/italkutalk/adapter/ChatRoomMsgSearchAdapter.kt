/*
 * Builds the rows for chat message search results, one row per message. getView reuses or inflates
 * an item_chatroom row and finds every case-insensitive match of the keyword in the message text.
 * Long text is cropped around the matches and marked with ellipses, and each match is colored. The
 * row also shows the sender's name, a photo or default picture, and the send time. Match offsets
 * are first collected as textPosition records, so highlight positions can be moved into the
 * cropped text.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomMsgSearchRes
import lab.italkutalk.tool.AsyncImageLoader

class ChatRoomMsgSearchAdapter(context: Context, msg: List<ChatRoomMsgSearchRes.Message>, val keyword: String) : ArrayAdapter<ChatRoomMsgSearchRes.Message>(context, R.layout.item_chatroom, msg) {

    /**
     * Holds the row's child views and is stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder(v: View) {
        val img_person: ImageView = v.findViewById(R.id.circleImageView)
        val img_notice_close: ImageView = v.findViewById(R.id.img_notice_close)
        val tv_title: TextView = v.findViewById(R.id.tv_title)
        val tv_time: TextView = v.findViewById(R.id.tv_time)
        val tv_subTitle: TextView = v.findViewById(R.id.tv_subtitle)
        val tv_unread: TextView = v.findViewById(R.id.tv_unread)
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        lateinit var v: View
        lateinit var viewHolder: ViewHolder
        // A null convertView means there is no recycled row, so one is inflated and given a
        // holder; otherwise the holder is read back from the tag set here.
        if (convertView == null) {
            v = View.inflate(context, R.layout.item_chatroom, null)
            viewHolder = ViewHolder(v)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = v.tag as ViewHolder
        }
        val item = this.getItem(position)
        if (item != null) {
            val str = item.text
            // The shared chat row layout has a notice-close icon and an unread badge that search
            // results do not use.
            viewHolder.img_notice_close.visibility = View.GONE
            viewHolder.tv_unread.visibility = View.GONE
            // The keyword is matched as literal text, ignoring case
            val pattern = Regex(Regex.escape(keyword), RegexOption.IGNORE_CASE)
            var spannable = SpannableString(str)
            var startPoint: Int
            var endPoint: Int
            // Holds the offsets of every match in the full text; len ends up as the length of the
            // last match and is used as the length of every highlight.
            val st = arrayListOf<textPosition>()
            var len = 0
            for (m in pattern.findAll(str)) {
                startPoint = m.range.first
                endPoint = m.range.last + 1
                st.add(textPosition(startPoint, endPoint))
                len = endPoint - startPoint
            }
            // The crop window runs from the first match's start to the last match's end, and st[0]
            // needs at least one match in the text.
            val display_start = st[0].startPoint
            val display_end = st[st.size - 1].endPoint
            var dispay_type = 3
            // Only text over 50 characters is cropped, keeping up to 10 characters on each side;
            // e.g. length 100 with matches at 30..35 and 60..65 keeps 20 until 75, with ellipses
            // on both ends.
            if (str.length > 50) {
                if (display_start < 10)
                    startPoint = 0
                else
                    startPoint = display_start - 10
                if (display_end > str.length - 10)
                    endPoint = str.length
                else
                    endPoint = display_end + 10
                // Type 0 adds ellipses on both ends, 1 only at the front and 2 only at the end; 3,
                // the starting value, shows the text unchanged.
                if ((startPoint != 0) && (endPoint != str.length)) {
                    dispay_type = 0
                    spannable = SpannableString("..." + str.substring(startPoint, endPoint) + "...")
                }
                else if (startPoint != 0) {
                    dispay_type = 1
                    spannable = SpannableString("..." + str.substring(startPoint, endPoint))
                }
                else if (endPoint != str.length) {
                    dispay_type = 2
                    spannable = SpannableString(str.substring(startPoint, endPoint) + "...")
                }
                else
                    spannable = SpannableString(str)
            }
            // gap is the distance from the first match's start to the current match's start, added
            // up pair by pair; in the example the second match gets 60-35+5 = 30, so it is colored
            // at 43..48, which is original offset 60 minus 20 plus 3.
            var gap = 0
            for(i in st.indices){
                if(i == 0)
                    gap = 0
                else
                    gap += st[i].startPoint - st[i-1].endPoint + len
                // Types 2 and 3 keep the text from offset 0, so the original offsets apply
                // directly.
                when(dispay_type){
                    // Cropped text starts with "..." followed by 10 characters before the first match
                    0, 1 -> spannable.setSpan(ForegroundColorSpan(Color.parseColor("#6BB4CC")), "...".length + 10 + gap, "...".length + 10 + gap + len, 0)
                    2, 3 -> spannable.setSpan(ForegroundColorSpan(Color.parseColor("#6BB4CC")), st[i].startPoint, st[i].endPoint, 0)
                }

            }
            viewHolder.tv_subTitle.text = spannable

            val photoUrl = item.sendPhoto
            // An empty photo URL falls back to the bundled default picture.
            if(photoUrl.isEmpty()){
                viewHolder.img_person.setImageResource(R.drawable.person3)
            }else{
                AsyncImageLoader.loadImage(viewHolder.img_person, photoUrl)
            }
            val systemDateFormat = "MM/dd"
            val timeDateFormat1 = "MM/dd"
            val timeDateFormat2 = "HH:mm"
            val format1 = DateFormat.format(systemDateFormat, Calendar.getInstance().time)
            val dateTime1 = SimpleDateFormat(timeDateFormat1, Locale.getDefault()).format(item.sendTime)
            val dateTime2 = SimpleDateFormat(timeDateFormat2, Locale.getDefault()).format(item.sendTime)
            // Only month and day are compared with today's, so a matching message shows just HH:mm
            // and others show MM/dd HH:mm.
            if(format1 == dateTime1) {
                viewHolder.tv_time.text = dateTime2
            }
            else{
                viewHolder.tv_time.text = dateTime1 + " " + dateTime2
            }
            viewHolder.tv_title.text = item.sendName
        }


        return v
    }

    /**
     * Start (inclusive) and end (exclusive) offsets of one keyword match in the uncropped text.
     */
    data class textPosition(var startPoint: Int, var endPoint: Int)
}
