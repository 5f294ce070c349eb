/*
 * Builds a custom Google Maps info window for a marker. The title is shown as the country name and
 * the snippet is shown as a people count. The marker tag picks a region from the given array, and
 * that region's learner counts fill a grid of languages. Because getInfoWindow returns the whole
 * window, getInfoContents returns null. The inner grid adapter reads the shared language_list
 * labels by row position.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import lab.italkutalk.R
import lab.italkutalk.data.leaderboard.LeaderboardCountryRes

class CountryPeopleMapInfoAdapter(private val context: Context, private val data: Array<LeaderboardCountryRes.Region>)
    : GoogleMap.InfoWindowAdapter {

    /**
     * Labels for the grid rows, indexed by row position, not by language number.
     */
    private val languages: Array<String> = context.resources.getStringArray(R.array.language_list)

    override fun getInfoWindow(marker: Marker): View? {
        val v: View = View.inflate(context, R.layout.item_map_info_country_people, null)
        val tvCountry: TextView = v.findViewById(R.id.tv_country)
        val tvPeopleCount: TextView = v.findViewById(R.id.tv_people_count)
        val gvLearnPeople: GridView = v.findViewById(R.id.gv_learn_people)

        tvCountry.text = marker.title
        // The snippet must be decimal integer text, or toInt throws.
        tvPeopleCount.text = String.format(context.getString(R.string.of_people), marker.snippet.toInt())

        // The tag is compared with equals, so it must be the same boxed type and value as
        // regionIndex. If no region matches, the grid gets no adapter and stays empty.
        val region = data.firstOrNull { it.regionIndex == marker.tag }

        region?.run {
            // Languages shown in the grid, in the order of R.array.language_list
            val languageList = arrayListOf(1, 2, 3, 7, 4, 9, 10, 11, 16)
            val gridViewData = ArrayList<GridViewData>()

            languageList.forEach { language ->
                val count = learn.firstOrNull { it.learnLanguage == language }?.peopleCount ?: 0
                gridViewData.add(GridViewData(language, count))
            }

            gvLearnPeople.adapter = GridViewAdapter(gridViewData)
        }

        return v
    }

    override fun getInfoContents(marker: Marker): View? {
        return null
    }

    class GridViewData(val language: Int, val peopleCount: Int)

    inner class GridViewAdapter(list: ArrayList<GridViewData>)
        : ArrayAdapter<GridViewData>(context, R.layout.item_language_people, list) {
        /**
         * One holder field is shared by all rows and reassigned on every getView call.
         */
        private lateinit var holder: ViewHolder

        private inner class ViewHolder(v: View) {
            val tv_language: TextView = v.findViewById(R.id.tv_language)
            val tv_count: TextView = v.findViewById(R.id.tv_count)
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            val rowView: View

            if (null == convertView) {
                rowView = View.inflate(context, R.layout.item_language_people, null)
                holder = ViewHolder(rowView)
                rowView.tag = holder
            }
            else {
                rowView = convertView
                holder = convertView.tag as ViewHolder
            }

            val data = getItem(position)

            if (null != data) {
                // The label comes from the position, not from data.language. Row i therefore pairs
                // languageList[i] with languages[i], and the two lists must stay in the same
                // order.
                holder.tv_language.text = languages[position]
                holder.tv_count.text = data.peopleCount.toString()
            }

            return rowView
        }
    }
}
