/*
 * Renders partner records as detailed list rows. Each row shows an avatar with a gender ring, the
 * name, the level as text and as an image, the learning language, the mood message, the
 * accumulated correct-pronunciation count and a learning-status dot. getView reuses a recycled
 * row's ViewHolder from its tag, or inflates item_partner, and then binds every field from the
 * item. A null item leaves the row's old contents in place. Gender sets the ring and the colour of
 * view_next together, and getLearnStatusCircle maps the status code to a dot drawable. These rows
 * have no click handling.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.helper.getLevelImage
import lab.italkutalk.tool.AsyncImageLoader

class PartnerPersonAdapter(context: Context, private val list: ArrayList<PartnerDetailRes.Person>) :
    ArrayAdapter<PartnerDetailRes.Person>(context, R.layout.item_partner, list) {

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_partner, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val item = getItem(position)
        if (item != null) {
            // Gender 1 selects the blue ring and the boy colour, and every other value selects the
            // red ring and the girl colour.
            val layout =
                if (item.gender == 1) R.drawable.ring_blue_small
                else R.drawable.ring_red_small
            val viewcolorID =
                if (item.gender == 1) R.color.gender_boy
                else R.color.gender_girl
            // Example: learningLanguage 1 maps to index 0, which is the first entry of the
            // languages array.
            val index =
                if (item.learningLanguage - 1 >= 0) item.learningLanguage - 1 else 0  // fall back to index 0 when the language id is below 1

            AsyncImageLoader.loadImage(holder.img_avatar, item.avatar)
            holder.img_avatar.background = context.resources.getDrawable(layout, null)
            holder.view_next.background = context.getDrawable(viewcolorID)

            holder.tv_name.text = item.userName
            holder.tv_level.text = "Lv." + item.level
            // getLevelImage returns a drawable resource id for the numeric level, which
            // setImageResource then shows.
            holder.img_level.setImageResource(getLevelImage(context, item.level))
            holder.tv_language.text = context.resources.getStringArray(R.array.languages)[index]
            holder.tv_mood_msg.text = item.moodMsg
            // Shows the localized label, then a space, then the count, for example "<label> 12".
            holder.tv_count.text =
                context.getString(R.string.accumulate_correct_pronunciation_count) + " " + item.correctSpeakCount
            holder.img_learn_status.setImageResource(getLearnStatusCircle(item.learningStatus))

        }
        return view
    }

    /**
     * Status 2 gets the red-ringed circle. Every other status, including unknown codes, falls back
     * to the green one.
     */
    private fun getLearnStatusCircle(status: Int): Int {
        return when (status) {
            2 -> R.drawable.circle_red_ring_white
            else -> R.drawable.circle_green_ring_white
        }
    }

    private class ViewHolder(v: View) {
        val img_avatar: ImageView = v.findViewById(R.id.img_avatar)
        val img_learn_status: ImageView = v.findViewById(R.id.img_learn_status)
        val tv_name: TextView = v.findViewById(R.id.tv_name)
        val tv_mood_msg: TextView = v.findViewById(R.id.tv_mood_msg)
        val tv_count: TextView = v.findViewById(R.id.tv_count)
        val view_next: View = v.findViewById(R.id.view_next)

        val img_level: ImageView = v.findViewById(R.id.img_level)
        val tv_language: TextView = v.findViewById(R.id.tv_language) // learning language
        val tv_level: TextView = v.findViewById(R.id.tv_level)
    }
}
