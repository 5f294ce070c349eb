/*
 * Builds leaderboard rows for regions. Each row shows a rank based on list position, a region
 * name, a people total, and weekly changes in people count and rank. Region names come from the
 * countries string array, loaded once in init and looked up by a 1-based regionIndex. setVariety
 * formats both changes as colored text, using one color for increases and another for decreases,
 * and shows a plain dash when a change is zero.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.leaderboard.LeaderboardCountryRes

class CountryPeopleAdapter(
        context: Context, list: Array<LeaderboardCountryRes.Region>
) : ArrayAdapter<LeaderboardCountryRes.Region>(context, R.layout.item_country_people, list) {

    /**
     * Region names in array order; index 0 matches regionIndex 1.
     */
    private val region = ArrayList<String>()

    private class ViewHolder(v: View) {
        val tv_rank: TextView = v.findViewById(R.id.tv_rank)
        val tv_country: TextView = v.findViewById(R.id.tv_country)
        val tv_people_count: TextView = v.findViewById(R.id.tv_people_count)
        val tv_people_variety: TextView = v.findViewById(R.id.tv_people_variety)
        val tv_rank_variety: TextView = v.findViewById(R.id.tv_rank_variety)
    }

    init {
        region.addAll(context.resources.getStringArray(R.array.countries))
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        lateinit var v: View
        lateinit var viewHolder: ViewHolder
        if (convertView == null) {
            v = View.inflate(context, R.layout.item_country_people, null)
            viewHolder = ViewHolder(v)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = v.tag as ViewHolder
        }
        getItem(position)?.let { item ->
            viewHolder.tv_rank.text = (position + 1).toString()
            // An index outside the array gives null, which leaves the country text empty.
            viewHolder.tv_country.text = region.getOrNull(item.regionIndex - 1)
            viewHolder.tv_people_count.text = context.getString(R.string.of_people, item.peopleTotal)
            setVariety(item, viewHolder)
        }
        return v
    }

    private fun setVariety(item: LeaderboardCountryRes.Region, viewHolder: ViewHolder) {
        // A nonzero change gives "(", then a colored " +N " or " -N ", then the per-week unit and
        // ")"; e.g. -3 gives "( -3 <unit>)", while zero gives an uncolored "( - <unit>)".
        viewHolder.tv_people_variety.text = if (item.peopleVariety != 0) {
            var isPositive = true
            val variety = SpannableStringBuilder("(")
            if (item.peopleVariety > 0) {
                isPositive = true
            } else {
                isPositive = false
            }
            val v = SpannableString(" ${if (isPositive) "+" else "-"}${Math.abs(item.peopleVariety)} ")
            val color = if (isPositive) {
                context.resources.getColor(R.color.learn_status_busy, null)
            } else {
                context.resources.getColor(R.color.learn_status_free, null)
            }
            // The sign and number are colored as a separate SpannableString before being appended,
            // so the parentheses and the unit keep the default color.
            v.setSpan(ForegroundColorSpan(color), 0, v.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            variety.append(v)
            variety.append(context.getString(R.string.unit_person_week) + ")")
        }else{
            "( - ${context.getString(R.string.unit_person_week)})"
        }
        // A positive rank change shows ▲ and a negative one shows ▼, followed by the absolute
        // value, e.g. -2 gives "▼ 2"; zero shows "-".
        viewHolder.tv_rank_variety.text = if(item.rankVariety != 0){
            var isPositive = true
            val icon = if (item.rankVariety > 0) {
                isPositive = true
                "▲"
            } else {
                isPositive = false
                "▼"
            }
            val v = SpannableStringBuilder(icon)
            val color = if(isPositive){
                context.resources.getColor(R.color.learn_status_busy, null)
            } else {
                context.resources.getColor(R.color.learn_status_free, null)
            }
            v.setSpan(ForegroundColorSpan(color), 0, v.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // This text is appended after the span is set, and SPAN_INCLUSIVE_EXCLUSIVE does not
            // cover text added at the span's end, so only the arrow is colored.
            v.append(" ${Math.abs(item.rankVariety)}")
        }else{
            "-"
        }
    }
}
