/*
 * Shows a list of strings in rows inflated from a layout chosen by the caller. Row views are
 * reused through a holder kept in the view's tag, and only the text is rebound for each position.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lab.italkutalk.R

class ListAdapter(context: Context, private val resource: Int, list: ArrayList<String>) :
  ArrayAdapter<String>(context, resource, list) {

  override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
    val view: View
    val viewHolder: ViewHolder

    if (convertView == null) {
      // Rows are inflated here without a parent, so the resource given to the superclass is not
      // what builds these rows.
      view = View.inflate(context, resource, null)
      viewHolder = ViewHolder(view)
      view.tag = viewHolder
    } else {
      view = convertView
      viewHolder = convertView.tag as ViewHolder
    }

    val item = getItem(position)
    viewHolder.tv_text.text = item

    return view
  }

  private class ViewHolder constructor(v: View) {
    /**
     * The layout must contain a tv_text view. If it doesn't, this assignment to a non-null
     * property throws when the holder is created.
     */
    val tv_text: TextView = v.findViewById(R.id.tv_text)
  }
}
