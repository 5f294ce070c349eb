package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import java.util.Calendar
import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.tool.AsyncImageLoader

class ChatRoomListAdapter(context: Context, private val list: ArrayList<ChatRoom>)
    : ArrayAdapter<ChatRoomListAdapter.ChatRoom>(context, 0, list) {

    private val c = Calendar.getInstance()

    class ChatRoom(
        val info: ChatRoomListRes.Room,
        val type: Int
    )

    class ViewHolder(v: View) {
        val img_person: ImageView = v.findViewById(R.id.circleImageView)
        val img_notice_close: ImageView = v.findViewById(R.id.img_notice_close)
        val tv_title: TextView = v.findViewById(R.id.tv_title)
        val tv_time: TextView = v.findViewById(R.id.tv_time)
        val tv_subTitle: TextView = v.findViewById(R.id.tv_subtitle)
        val tv_unread: TextView = v.findViewById(R.id.tv_unread)
        val tv_type: TextView = v.findViewById(R.id.tv_type)
    }

    private lateinit var holder: ViewHolder
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        val info = list[position].info
        if (v == null) {
            v = View.inflate(context, R.layout.item_chatroom_list, null)
            holder = ViewHolder(v)
            v.tag = holder
        } else {
            holder = v.tag as ViewHolder
        }
        val roomPhoto = info.roomPhoto
        if (roomPhoto.isEmpty())
            holder.img_person.setImageResource(R.drawable.person3)
        else
           AsyncImageLoader.loadImage(holder.img_person, roomPhoto)
        holder.tv_title.text = info.roomTitle
        holder.img_notice_close.visibility=if (info.hasNotice) View.GONE else View.VISIBLE
        // Message types: 2 photo, 3 location, 4 sound, 5 video, 6 sticker, 9 video call
        holder.tv_subTitle.text = when(info.message.type) {
            2 -> info.message.sendName +
                    " "+context.resources.getString(R.string.send_photo)
            4 -> info.message.sendName +
                    " "+context.resources.getString(R.string.send_sound)
            6 -> info.message.sendName +
                    " "+context.resources.getString(R.string.send_sticker)
            5 -> info.message.sendName +
                    " "+context.resources.getString(R.string.send_video)
            3 -> info.message.sendName +
                    " "+context.resources.getString(R.string.send_location)
            9 -> when (info.message.text){
                "2" -> holder.tv_subTitle.context.getString(R.string.video_learn_msg_call_ended)
                "3" -> holder.tv_subTitle.context.getString(R.string.video_learn_msg_call_canceled)
                "4" -> holder.tv_subTitle.context.getString(R.string.video_learn_msg_no_reply)
                else -> info.message.text
            }
            else -> info.message.text
        }

        c.timeInMillis = info.message.sendTime
        holder.tv_time.text = if(info.message.sendTime<1)
            ""
        else
            String.format("%d/%02d/%02d",c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH))

        holder.tv_unread.visibility = if(info.unReadNum<=0) View.INVISIBLE else View.VISIBLE
        holder.tv_unread.text = if (info.unReadNum>9) "N" else info.unReadNum.toString()

        holder.tv_type.text = list[position].type.let{
            when (it) {
                0 -> context.getString(R.string.eternal)
                1 -> context.getString(R.string.free)
                else -> context.getString(R.string.friend)
            }
        }
        return v!!

    }
}
