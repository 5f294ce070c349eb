/*
 * Feeds an expandable list of friend invitations. Each group's header value is a key into the
 * child SparseArray, which holds that group's people. Group titles show a label and child count.
 * Each child row shows photo and name, with buttons chosen by the person's type and status. Taps
 * either send a social edit request through DataManager with an action code, or go to the listener
 * set by setAddFriendAdapterListener.
 */
package lab.italkutalk.adapter

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.R
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.social.SocialUserEditReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.AsyncImageLoader

/**
 * Every header value must be a key in child, since getChild and getChildrenCount index the
 * SparseArray's result without a null check.
 */
class AddFriendAdapter(private val header: List<Int>, private val child: SparseArray<out List<SocialListRes.Person>>) :
        BaseExpandableListAdapter() {
    /**
     * Must be set before any tap that reaches it (an ok tap outside group 0, or a type 6 title or
     * cancel tap), or lateinit access throws.
     */
    private lateinit var listener: AddFriendAdapterListener

    override fun getGroup(p0: Int): Any {
        return header[p0]
    }

    override fun getChild(p0: Int, p1: Int): SocialListRes.Person {
        return child.get(header[p0])[p1]
    }

    /**
     * Ids are positions within a group, so they repeat across groups; hasStableIds returns false
     * to match.
     */
    override fun getChildId(p0: Int, p1: Int): Long {
        return p1.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Only groups 0 and 1 get a title; for example, group 0 with 3 children shows the
     * invite_friend label followed by "(3)", and later groups keep whatever text the reused view
     * had.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, viewGroup: ViewGroup): View =
            (convertView ?: View.inflate(viewGroup.context, R.layout.item_title, null)).apply {
                findViewById<TextView>(R.id.tv_title).run {
                    when (groupPosition) {
                        0 -> text = viewGroup.context.resources.getString(R.string.invite_friend) + "(" + getChildrenCount(groupPosition) + ")"
                        1 -> text = viewGroup.context.resources.getString(R.string.eternal_invite) + "(" + getChildrenCount(groupPosition) + ")"
                    }
                }

                findViewById<ImageView>(R.id.img_arrow).run {
                    setImageResource(if (isExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
                }
            }

    /**
     * A reused row keeps its ViewHolder in the tag, so the child views are looked up only once per
     * inflated row.
     */
    override fun getChildView(groupPosition: Int, p1: Int, p2: Boolean, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val now: ViewHolder
        if (convertView == null) {
            view = View.inflate(viewGroup.context, R.layout.item_invite, null)
            now = ViewHolder(view)
            view.tag = now
        } else {
            view = convertView
            now = view.tag as ViewHolder
        }
        AsyncImageLoader.loadImage(now.img_person, getChild(groupPosition, p1).userPhoto)
        now.tv_name.text = getChild(groupPosition, p1).userName
        // In group 0, ok sends action code 1 for this child's userID; in other groups it passes
        // groupPosition first and the child index second to onAgree.
        now.tv_ok.setOnClickListener {
            if (groupPosition == 0) {
                DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(getChild(groupPosition, p1).userID, 1))
            } else {
                listener.onAgree(groupPosition, p1)
            }
        }
        // Clears any title listener left by a reused type 6 row, so only type 6 rows react to
        // title taps.
        now.cl_title.setOnClickListener(null)
        // Type 3 uses the status: 1 shows ok and ignore (ignore sends 3), 2 shows only cancel
        // invite (sends 2), and any other status shows ok and ignore (ignore sends 6). Type 6
        // shows ok and a cancel button labelled eternal_more. For any other type, visibility and
        // the cancel listeners stay as the reused view had them.
        when (getChild(groupPosition, p1).type) {
            3 -> {
                when (getChild(groupPosition, p1).status) {
                    1 -> {
                        now.run {
                            tv_ok.visibility = View.VISIBLE
                            tv_cancel.visibility = View.VISIBLE
                            tv_cancel_invite.visibility = View.GONE
                            tv_cancel.text = viewGroup.context.resources.getString(R.string.ignore)

                        }
                        now.tv_cancel.setOnClickListener {
                            DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(getChild(groupPosition, p1).userID, 3))
                        }

                    }
                    2 -> {
                        now.run {
                            tv_ok.visibility = View.INVISIBLE
                            tv_cancel.visibility = View.INVISIBLE
                            tv_cancel_invite.visibility = View.VISIBLE
                            tv_cancel.text = viewGroup.context.resources.getString(R.string.ignore)
                        }
                        now.tv_cancel_invite.setOnClickListener {
                            DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(getChild(groupPosition, p1).userID, 2))
                        }
                    }
                    else -> {
                        now.run {
                            tv_ok.visibility = View.VISIBLE
                            tv_cancel.visibility = View.VISIBLE
                            tv_cancel_invite.visibility = View.GONE
                            tv_cancel.text = viewGroup.context.resources.getString(R.string.ignore)
                        }
                        now.tv_cancel.setOnClickListener {
                            DataManager.getInstance().doSocialUserEdit(SocialUserEditReq(getChild(groupPosition, p1).userID, 6))
                        }
                    }
                }
            }
            6 -> {
                now.run {
                    tv_ok.visibility = View.VISIBLE
                    tv_cancel.visibility = View.VISIBLE
                    tv_cancel_invite.visibility = View.GONE
                    tv_cancel.text = viewGroup.context.resources.getString(R.string.eternal_more)
                    cl_title.setOnClickListener {
                        // Only the child index is passed, so the listener cannot tell the group
                        // apart from this call.
                        listener.onClick(p1)
                    }
                    tv_cancel.setOnClickListener {
                        listener.onCancel(groupPosition,p1)
                    }
                }
            }
        }

        return view
    }

    override fun isChildSelectable(p0: Int, p1: Int): Boolean = true

    override fun getGroupId(p0: Int): Long = p0.toLong()

    override fun getGroupCount(): Int {
        return header.size
    }


    /**
     * Gives the size of the people list stored under this group's header key.
     */
    override fun getChildrenCount(p0: Int): Int = child.get(header[p0]).size

    /**
     * Each !! throws when the inflated layout lacks one of these ids.
     */
    private class ViewHolder(view: View) {
        val img_person = view.findViewById<ImageView>(R.id.img_person)!!
        val tv_name = view.findViewById<TextView>(R.id.tv_name)!!
        val tv_ok = view.findViewById<TextView>(R.id.tv_ok)!!
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)!!
        val tv_cancel_invite = view.findViewById<TextView>(R.id.tv_cancel_invite)!!
        val cl_title = view.findViewById<ConstraintLayout>(R.id.cl_title)!!
    }

    fun setAddFriendAdapterListener(l: AddFriendAdapterListener) {
        listener = l
    }

    /**
     * Callbacks for the rows the adapter does not handle itself: onClick takes a child index, and
     * onAgree and onCancel take the group position and then the child index.
     */
    interface AddFriendAdapterListener{
        fun onClick(position: Int)
        fun onAgree(position: Int, groupPosition: Int)
        fun onCancel(position: Int, groupPosition: Int)
    }
}
