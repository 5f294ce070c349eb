/*
 * Supplies views for chat room panel entries, each showing the icon resource and name of the
 * PanelItem at the same position in the backing list.
 */
package lab.italkutalk.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment

class ChatRoomPanelAdapter(private val data: ArrayList<ChatRoomFragment.PanelItem>) : BaseAdapter() {
    private class ViewHolder(v: View) {
        val img_icon: ImageView = v.findViewById(R.id.img_icon)
        val tv_icon: TextView = v.findViewById(R.id.tv_icon)
    }

    /**
     * Rows are recycled through a holder stored in the tag, so each call only resets the icon and
     * the label.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var v: View
        lateinit var viewHolder: ViewHolder
        if (convertView == null) {
            v = View.inflate(parent.context, R.layout.item_chatroompanel, null)
            viewHolder = ViewHolder(v)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = v.tag as ViewHolder
        }
        viewHolder.img_icon.setImageResource(data[position].icon)
        viewHolder.tv_icon.text = data[position].name
        return v
    }

    override fun getItem(position: Int) = data[position]

    /**
     * Every entry reports id 0, so ids do not tell entries apart and position is the only key.
     */
    override fun getItemId(position: Int) = 0L

    override fun getCount() = data.size

}
