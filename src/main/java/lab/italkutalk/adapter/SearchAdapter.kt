/*
 * Shows phrase search results as plain text rows and shades the background of each row whose text
 * also appears in selectedTextList.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import lab.italkutalk.R

/**
 *
 * 텍스트로 어구검색 어댑터
 *
 * */
class SearchAdapter(
    context: Context, list: ArrayList<String>,
    private val selectedTextList: ArrayList<String>
) : ArrayAdapter<String>(context, R.layout.item_textview3, list) {

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = View.inflate(context, R.layout.item_textview3, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val data = getItem(position)
        holder.tv_text.text = data

        // Matching uses string equality, so every row with the same text as a selected entry is
        // shaded. A null item matches nothing and stays transparent. Changes to the list appear
        // only after the rows are bound again.
        val backgroundColor =
            if (selectedTextList.contains(data)) R.color.gray_light2 else android.R.color.transparent
        // For a color resource, getDrawable returns a drawable filled with that color, which
        // replaces any background left on a recycled row.
        holder.tv_text.background = context.resources.getDrawable(backgroundColor, null)

        return view
    }

    private class ViewHolder(v: View) {
        val tv_text: TextView = v.findViewById(R.id.tv_text)
    }
}
