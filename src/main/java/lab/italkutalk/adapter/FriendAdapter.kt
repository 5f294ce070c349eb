/*
 * Feeds an expandable list where each group is an Int key from header and its rows are the persons
 * stored under that key in child. Every group and child lookup goes through header[groupPosition]
 * into the SparseArray, so each key in header must have a list there. Group views show a title
 * with the row count and an arrow for the expanded state. Child views show a photo loaded through
 * AsyncImageLoader and the person's name, and reuse inflated rows through a holder kept in the
 * view tag.
 */
package lab.italkutalk.adapter

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.tool.AsyncImageLoader

class FriendAdapter(
    private val header: List<Int>,
    private val child: SparseArray<List<SocialListRes.Person>>,
    private val mode : Int = 0
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int {
        return header.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Throws if the key has no list in child, because SparseArray.get then returns null.
        return child.get(header[groupPosition]).size
    }

    override fun getGroup(groupPosition: Int): Any {
        return header[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SocialListRes.Person {
        return child.get(header[groupPosition])[childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Ids are plain positions, which matches hasStableIds returning false.
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var v = convertView
        if (v == null) {
            v = View.inflate(parent.context, R.layout.item_title, null)
        }
        val title = v!!.findViewById<TextView>(R.id.tv_title)
        val arrow = v.findViewById<ImageView>(R.id.img_arrow)

        // Mode 0 splits partners into eternal (first group) and free ones
        if(mode == 0){
            // For example, group 1 holding three persons is titled with the free_partner string
            // followed by (3).
            if (groupPosition != 0) {
                title.text =
                    parent.context.resources.getString(R.string.free_partner) + "(" + getChildrenCount(
                        groupPosition
                    ) + ")"
            } else {
                title.text =
                    parent.context.resources.getString(R.string.eternal_partner) + "(" + getChildrenCount(
                        groupPosition
                    ) + ")"
            }
        }else{
            // Any other mode gives every group the same friend title with its count.
            title.text = parent.context.resources.getString(R.string.friend) + "(" + getChildrenCount(groupPosition) + ")"
        }


        // Set on every call because a reused convertView may still show the other arrow.
        arrow.setImageResource(if (isExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
        return v
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var v = convertView
        val holder: ViewHolder
        if (v == null) {
            v = View.inflate(parent.context, R.layout.item_friend, null)
            holder = ViewHolder(v)
            // Keeping the holder in the tag lets later calls for a reused row skip the
            // findViewById lookups.
            v.tag = holder
        } else {
            holder = v.tag as ViewHolder
        }
        AsyncImageLoader.loadImage(holder.img_person, getChild(groupPosition, childPosition).userPhoto)
        holder.tv_name.text = getChild(groupPosition, childPosition).userName
        return v!!
    }

    private class ViewHolder(v : View) {
        val img_person = v.findViewById<ImageView>(R.id.img_person) as ImageView
        val tv_name = v.findViewById<TextView>(R.id.tv_name) as TextView
    }


}
