/*
 * Shows a list of avatar image URLs as tappable rings and reports each tap by position to a
 * registered listener. Each URL string is both the image source and the hint for the ring colour.
 * Rows are recycled through the ViewHolder stored in each view's tag. setAvatarAdapterListener
 * must run before any tap, because the listener is lateinit.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.R
import lab.italkutalk.tool.AsyncImageLoader

class PartnerNoPassAdapter(context: Context, list: ArrayList<String>) :
    ArrayAdapter<String>(context, 0, list) {

    private lateinit var listener: AvatarAdapterListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = View.inflate(context, R.layout.item_partner_avatar, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        getItem(position)?.let {
            // avatar
            AsyncImageLoader.loadImage(holder.img_avatar, it)
            // The ring colour comes from the URL text itself: a URL that contains "_gender%3D1"
            // gets the blue ring, and any other URL gets the red one.
            holder.img_avatar.background = context.getDrawable(
                if (it.contains("_gender%3D1")) R.drawable.ring_blue_small
                else R.drawable.ring_red_small
            )

            // Rebinding replaces the listener, so a reused row reports its current position.
            holder.cl_avatar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onAvatar(position)
                }
            })
        }
        return view!!
    }

    fun setAvatarAdapterListener(l: AvatarAdapterListener) {
        listener = l
    }

    private lateinit var holder: ViewHolder

    class ViewHolder(v: View) {
        val img_avatar: ImageView = v.findViewById(R.id.img_avatar)
        val cl_avatar: ConstraintLayout = v.findViewById(R.id.cl_avatar)
    }

    interface AvatarAdapterListener {
        fun onAvatar(item: Int)
    }
}
