package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.HashSet
import lab.italkutalk.R
import lab.italkutalk.data.chatRoom.ChatRoomListRes
import lab.italkutalk.tool.AsyncImageLoader

class ChatRoomListTagAdapter(
    context: Context,
    list: List<ChatRoomListRes.ChatRoom>,
    private val userIds:HashSet<String>
    ): ArrayAdapter<ChatRoomListRes.ChatRoom>(context, 0, list) {

    interface MsgListener {
        fun onCheckbox(position: Int)
    }

    private lateinit var listener: MsgListener

    fun setMsgListener(l: MsgListener) {
        listener = l
    }

    private class ViewHolder(v: View) {
        val circleImageView: ImageView = v.findViewById(R.id.circleImageView)
        val cb_transit: CheckBox = v.findViewById(R.id.cb_transit)
        val tv_title: TextView = v.findViewById(R.id.tv_title)
        val tv_subTitle: TextView = v.findViewById(R.id.tv_subtitle)
        val cl_title: ConstraintLayout = v.findViewById(R.id.cl_title)
    }

    private lateinit var holder: ViewHolder

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView

        if (view == null) {
            view = View.inflate(context, R.layout.item_chatroom_select, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val item = getItem(position)

        if (item != null) {
            if (item.roomPhoto.isEmpty())
                holder.circleImageView.setImageResource(R.drawable.person3)
            else
                AsyncImageLoader.loadImage(holder.circleImageView, item.roomPhoto)
            holder.tv_title.text = item.roomTitle
            // Message types: 2 photo, 6 sticker
            holder.tv_subTitle.text =
                when(item.message.type){
                    2 -> view!!.context.resources.getString(R.string.send_photo)
                    6 -> view!!.context.resources.getString(R.string.send_sticker)
                    else -> item.message.text
                }

            holder.cb_transit.isChecked = userIds.contains(item.roomID)
            holder.cb_transit.setOnClickListener {
                listener.onCheckbox(position)
            }

            holder.cl_title.setOnClickListener {
                it.findViewById<CheckBox>(R.id.cb_transit)
                    .let { cb ->
                        cb.isChecked = !it.findViewById<CheckBox>(R.id.cb_transit).isChecked
                        listener.onCheckbox(position)
                    }
            }
        }

        return view!!
    }
}
