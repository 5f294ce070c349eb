/*
 * Binds a list of partner records into list rows that show the avatar, the name, and the learning
 * language with level, and forwards row taps to a registered listener by position. getView reuses
 * a recycled row's ViewHolder from its tag, or inflates a new row, and then fills it from the item
 * at that position. The holder is kept in a field that each getView call overwrites before using
 * it. setNewPartnerAdapterListener must be called before any row is tapped, because the listener
 * is lateinit.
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

class PartnerAdapter(context: Context, list: ArrayList<PartnerDetailRes.Person>) :
    ArrayAdapter<PartnerDetailRes.Person>(context, 0, list) {

    private lateinit var listener: NewPartnerAdapterListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = View.inflate(context, R.layout.item_new_partner, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        getItem(position)?.let {
            // Converts learningLanguage into a zero-based index into the languages string array,
            // so 3 becomes 2 and 1 becomes 0.
            val index =
                if (it.learningLanguage - 1 >= 0) it.learningLanguage - 1 else 0  // fall back to index 0 when the language id is below 1
            val partnerlang = context.resources.getStringArray(R.array.languages)[index]

            // partner image
            AsyncImageLoader.loadImage(holder.img_avatar, it.avatar)
            holder.tv_name.text = it.userName   // name
            // Gender 1 gets the blue circle behind the avatar, and any other value gets the red
            // one.
            holder.img_avatar.background = context.getDrawable(
                if (it.gender == 1) R.drawable.circle_blue_100_100
                else R.drawable.circle_red_100_100
            )

            // Shows the language and the level together, for example "<language>, Lv.5".
            holder.tv_status.text = "$partnerlang, Lv.${it.level}"

            // A new listener is attached on every bind, so a recycled row reports its current
            // position rather than the one it was first built for.
            holder.cl_partner.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onClick(position)
                }
            })
        }
        return view!!
    }

    fun setNewPartnerAdapterListener(l: NewPartnerAdapterListener) {
        listener = l
    }

    private lateinit var holder: ViewHolder

    class ViewHolder(v: View) {
        val img_avatar: ImageView = v.findViewById(R.id.img_avatar)
        val img_learn_status: ImageView = v.findViewById(R.id.img_learn_status)
        val tv_name: TextView = v.findViewById(R.id.tv_name)
        val tv_status: TextView = v.findViewById(R.id.tv_status)
        val cl_partner: ConstraintLayout = v.findViewById(R.id.cl_partner)
    }

    interface NewPartnerAdapterListener {
        fun onClick(position: Int)
    }
}
