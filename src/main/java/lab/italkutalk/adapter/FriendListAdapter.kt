/*
 * Shows a flat list of persons, where each row has a photo, a name and a label chosen from the
 * person's type. Rows are inflated in getView, so the 0 resource passed to ArrayAdapter plays no
 * part in building them. Inflated rows are reused through a holder kept in the view tag.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.tool.AsyncImageLoader

class FriendListAdapter(context : Context, private val list : ArrayList<SocialListRes.Person>) : ArrayAdapter<SocialListRes.Person>(context, 0, list) {

    /**
     * This single field is overwritten on each getView call, so it only refers to the row being
     * bound at that moment.
     */
    private lateinit var holder : ViewHolder
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if(v == null) {
            v = View.inflate(context, R.layout.item_friend_list, null)
            holder = ViewHolder(v)
            v.tag = holder
        }else {
            holder = v.tag as ViewHolder
        }
        val item = list[position]

        // Visibility is reset on every bind, so a reused row always shows the label.
        holder.tv_type.visibility = View.VISIBLE
        holder.tv_type.text = when(item.type){
            2-> context.getString(R.string.free)
            6-> context.getString(R.string.eternal)
            else-> context.getString(R.string.friend)
        }

        AsyncImageLoader.loadImage(holder.img_person, item.userPhoto)
        holder.tv_name.text = item.userName
        return v!!
    }

    class ViewHolder(v : View) {
        val img_person = v.findViewById<ImageView>(R.id.img_person) as ImageView
        val tv_name = v.findViewById<TextView>(R.id.tv_name) as TextView
        val tv_type = v.findViewById<TextView>(R.id.tv_type) as TextView
        val cb_transit = v.findViewById<CheckBox>(R.id.cb_transit) as CheckBox
    }
}
