/*
 * Lists partner entries in item_new_partner rows, reusing convertView with a ViewHolder kept in
 * its tag. Each row shows an avatar loaded asynchronously, the name, a ring colour chosen by
 * gender, and a "language, Lv.level" status. Tapping the row container reports the row position to
 * the listener.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.R
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.tool.AsyncImageLoader

/**
 * Resource id 0 is passed because getView inflates its own layout.
 */
class EternalAdapter(context: Context, list: List<PartnerDetailRes.Eternal>)
    : ArrayAdapter<PartnerDetailRes.Eternal>(context, 0, list) {

    interface NewPartnerAdapterListener {
        fun onClick(position: Int)
    }

    /**
     * This must be set through setNewPartnerAdapterListener before any row is tapped, or the click
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: NewPartnerAdapterListener
    private lateinit var holder: ViewHolder

    class ViewHolder(v: View) {
        val img_avatar: ImageView = v.findViewById(R.id.img_avatar)
        val tv_name: TextView = v.findViewById(R.id.tv_name)
        val tv_status: TextView = v.findViewById(R.id.tv_status)
        val cl_partner: ConstraintLayout = v.findViewById(R.id.cl_partner)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View

        if (null == convertView) {
            rowView = View.inflate(context, R.layout.item_new_partner, null)
            holder = ViewHolder(rowView)

            rowView.tag = holder
        }
        else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }

        getItem(position)?.run {
            // learningLanguage is treated as 1-based. For example, 3 maps to index 2, and 0 or
            // less clamps to index 0.
            var index = learningLanguage - 1
            if (index < 0) index = 0
            val language = context.resources.getStringArray(R.array.languages)[index]

            AsyncImageLoader.loadImage(holder.img_avatar, avatar)
            holder.tv_name.text = userName
            // Gender 1 gets the blue ring, and any other value gets the red ring.
            holder.img_avatar.background = context.getDrawable(when (gender) {
                1 -> R.drawable.ring_blue_small
                else -> R.drawable.ring_red_small
            })
            holder.tv_status.text = "$language, Lv.$level"

            // The click listener is re-set on every bind, so a recycled row reports its current
            // position.
            holder.cl_partner.setOnClickListener {
                listener.onClick(position)
            }
        }

        return rowView
    }

    fun setNewPartnerAdapterListener(l: NewPartnerAdapterListener) {
        listener = l
    }
}
