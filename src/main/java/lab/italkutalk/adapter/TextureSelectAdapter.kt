/*
 * Shows a list of image resource ids, one image per row, and reports taps to a listener. The
 * listener must be set with setTextureSelectAdapterListener before any image is tapped, since the
 * lateinit field is read on click.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import lab.italkutalk.R

class TextureSelectAdapter(context: Context, list: ArrayList<Int>) : ArrayAdapter<Int>(context, 0, list) {
    private lateinit var holder: ViewHolder

    private lateinit var listener: TextureSelectAdapterListener

    interface TextureSelectAdapterListener {
        /**
         * Receives the tapped row position, not the resource id stored at that position.
         */
        fun onTextureSelectClick(item : Int)

        // The chat room highlights the language tab of the count-th sticker set.
        fun getTextureCount(count: Int) {}
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = View.inflate(context, R.layout.item_texture, null)
            holder = ViewHolder(view)
            view!!.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        val item = getItem(position)
        if (item != null) {
            holder.img_texture.setImageResource(item)

            holder.img_texture.setOnClickListener {
                // Set again on each bind, so a recycled view reports the position it currently
                // shows.
                listener.onTextureSelectClick(position)
            }
        }
        return view
    }

    class ViewHolder(v: View) {
        val img_texture: ImageView = v.findViewById(R.id.img_texture)
    }

    fun setTextureSelectAdapterListener(l: TextureSelectAdapterListener) {
        listener = l
    }
}
