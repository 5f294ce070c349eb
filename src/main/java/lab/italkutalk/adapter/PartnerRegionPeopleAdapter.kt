/*
 * Lists regions with their people counts as option rows, styled by whether the privacy setting is
 * public. setPrivacy only updates the flag, so rows already on screen change only after they are
 * bound again, for example after notifyDataSetChanged. Rows are recycled through the ViewHolder
 * kept in each view's tag.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.fragment.partner.PartnerInfoFragment

class PartnerRegionPeopleAdapter(
    context: Context,
    list: Array<PartnerInfoFragment.RegionPeople>,
    private var isPublic: Boolean
) : ArrayAdapter<PartnerInfoFragment.RegionPeople>(context, R.layout.item_option, list) {

    fun setPrivacy(isPublic: Boolean) {
        this.isPublic = isPublic
    }

    private lateinit var holder: ViewHolder

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_option, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val item = getItem(position)
        if (item != null) {
            // Example: the region "North" with 12 people shows as "North (12)".
            holder.tv_option.text = "${item.regionName} (${item.people})"

            // In public mode, a region that has been called gets the blue background. In private
            // mode, every row is gray with the negative-logic text colour, whatever the value of
            // hasCalled.
            if (isPublic) {
                holder.tv_option.background =
                    context.getDrawable(if (item.hasCalled) R.drawable.bg_blue8 else R.drawable.bg_gray5)
                holder.tv_option.setTextColor(context.getColor(R.color.black_popular))
            } else {
                holder.tv_option.background = context.getDrawable(R.drawable.bg_gray5)
                holder.tv_option.setTextColor(context.getColor(R.color.gray_negative_logic))
            }
        }
        return view
    }

    private class ViewHolder(v: View) {
        val tv_option: TextView = v.findViewById(R.id.tv_option)
    }
}
