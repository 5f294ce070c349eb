/*
 * Backs a Spinner of status labels, pairing each label with the icon at the same index of the
 * parallel image array. The collapsed view and the dropdown rows are built by one shared method.
 * The collapsed view follows the spinner's own selection and shows the arrow, while dropdown rows
 * hide it. setSelected marks one position, and that row's text gets a highlight shaped for a
 * first, last or middle row.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import lab.italkutalk.R

class LearnStatusAdapter(context: Context, list: Array<String>, private val image: Array<Int>) :
  ArrayAdapter<String>(context, R.layout.item_learn_status, R.id.tv_text, list) {

  /**
   * -1 means no row is highlighted.
   */
  private var selectPosition = -1

  fun setSelected(position: Int) {
    selectPosition = position
  }

  // The collapsed spinner always shows the currently selected item with the arrow
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // The position argument is ignored. The parent must be a Spinner, or the cast throws
    // ClassCastException.
    return createViewFromResource((parent as Spinner).selectedItemPosition, convertView, true)
  }

  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    return createViewFromResource(position, convertView, false)
  }

  private fun createViewFromResource(position: Int, convertView: View?, showArrow: Boolean): View {
    val viewHolder: ViewHolder
    val view: View

    if (convertView == null) {
      view = View.inflate(context, R.layout.item_learn_status, null)
      viewHolder = ViewHolder(view)
      view.tag = viewHolder
    } else {
      view = convertView
      viewHolder = convertView.tag as ViewHolder
    }

    val item = getItem(position)
    viewHolder.tv_text.text = item
    // image must be at least as long as the label array, or this throws IndexOutOfBoundsException.
    viewHolder.img_circle.setImageResource(image[position])
    viewHolder.img_arrow.visibility = if (showArrow) View.VISIBLE else View.INVISIBLE

    // With three items, position 0 gets bg_gray_light, position 2 gets bg_gray_light2, and
    // position 1 gets the flat gray color.
    if (selectPosition != -1 && position == selectPosition) {
      if (position == 0)
        viewHolder.tv_text.setBackgroundResource(R.drawable.bg_gray_light)
      else if (position == count - 1)
        viewHolder.tv_text.setBackgroundResource(R.drawable.bg_gray_light2)
      else
        viewHolder.tv_text.setBackgroundColor(context.resources.getColor(R.color.gray_light, null))
    } else {
      // Puts back the background saved at inflation, so a recycled view drops an earlier
      // highlight.
      viewHolder.tv_text.background = viewHolder.defaultBackground
    }

    return view
  }

  private class ViewHolder constructor(v: View) {
    val tv_text: TextView = v.findViewById(R.id.tv_text)
    /**
     * This is captured before any highlight is applied, because the holder is created right after
     * inflation.
     */
    val defaultBackground = tv_text.background
    val img_circle: ImageView = v.findViewById(R.id.img_circle)
    val img_arrow: ImageView = v.findViewById(R.id.img_arrow)
  }
}
