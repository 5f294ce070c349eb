package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import lab.italkutalk.R

class ArraySetAdapter(context: Context, list: Array<String>, private val setItem:Int):
    ArrayAdapter<String>(context, 0, list) {

    interface ArraySetAdapterListener {
        fun onClick(position: Int)
    }

    private lateinit var listener: ArraySetAdapterListener

    private lateinit var holder: ViewHolder

    class ViewHolder(v:View) {
        val tv_item:TextView = v.findViewById(R.id.tv_item)
    }

    fun setEternalSetAdapterListener(l: ArraySetAdapterListener) {
        listener = l
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_eternal_set, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        if (item != null){
            holder.tv_item.text = item

            // Highlight the currently selected entry
            holder.tv_item.background = context.resources.getDrawable(
                if (setItem == position)
                    R.color.eternal_blue_half
                else
                    R.color.white, null)

            holder.tv_item.setOnClickListener {
                listener.onClick(position)
            }
        }

        return view!!
    }
}
