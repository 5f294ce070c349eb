/*
 * Binds leaderboard rank entries into list rows showing rank, name, a region label and a formatted
 * count line. Each row is inflated once and then reused through a holder kept in the view's tag.
 * Only the first position gets a badge, and its image depends on the mode passed in. Each time a
 * row is bound, its avatar is reset to a placeholder and then loaded through AsyncImageLoader.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.leaderboard.LeaderboardPeopleRes
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum

class LeaderboardAdapter(context: Context, list: ArrayList<LeaderboardPeopleRes.RankList>, val mode: Int) :
  ArrayAdapter<LeaderboardPeopleRes.RankList>(context, R.layout.item_leaderboard, list) {

  /**
   * Region names are read once from the countries string array and looked up by each entry's
   * regionIndex minus one.
   */
  private val region = arrayListOf<String>()

  init {
    region.addAll(context.resources.getStringArray(R.array.countries))
  }

  override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
    val view: View
    val viewHolder: ViewHolder

    if (convertView == null) {
      view = View.inflate(context, R.layout.item_leaderboard, null)
      viewHolder = ViewHolder(view)
      view.tag = viewHolder
    } else {
      view = convertView
      viewHolder = convertView.tag as ViewHolder
    }

    val item = getItem(position)
    if (item != null) {

      viewHolder.tv_rank.text = item.rank.toString()
      viewHolder.tv_name.text = item.name
      // regionIndex is one-based, so regionIndex 1 reads region[0]. A value of 0 or one larger
      // than the array size throws IndexOutOfBoundsException.
      viewHolder.tv_region.text = "(${region[item.regionIndex - 1]})"
      viewHolder.tv_count.text = context.getString(
        R.string.accumulate_correct_pronunciation_record_count,
        item.correctSpeakCount,
        item.localRecordCount
      )

      // The first entry gets a badge that depends on the leaderboard mode
      if (position == 0) {
        // Modes 0 and 1 each have their own badge, and every other value falls back to
        // partner_leader_friend.
        val resId = when (mode) {
          0 -> R.drawable.partner_leader_total
          1 -> R.drawable.partner_leader_week
          else -> R.drawable.partner_leader_friend
        }
        viewHolder.img_win.visibility = View.VISIBLE
        viewHolder.img_win.setImageResource(resId)
      } else {
        // Every other row must hide the badge, because a recycled view that last showed position 0
        // would still be visible.
        viewHolder.img_win.visibility = View.GONE
      }

      // The reused ImageView is cleared in the loader and given the placeholder before the new
      // request starts, so it doesn't keep the previous entry's avatar in the meantime.
      AsyncImageLoader.clear(viewHolder.img_avatar)
      viewHolder.img_avatar.setImageResource(R.drawable.person3)
      AsyncImageLoader.loadImage(viewHolder.img_avatar, item.avatar, ImageMethodEnum.Person)
    }


    return view
  }

  /**
   * Caches the child lookups so findViewById runs only when a row is first inflated.
   */
  private class ViewHolder constructor(v: View) {
    val tv_rank: TextView = v.findViewById(R.id.tv_rank)
    val tv_name: TextView = v.findViewById(R.id.tv_name)
    val tv_region: TextView = v.findViewById(R.id.tv_region)
    val tv_count: TextView = v.findViewById(R.id.tv_count)
    val img_win: ImageView = v.findViewById(R.id.img_win)
    val img_avatar: ImageView = v.findViewById(R.id.img_avatar)
    val img_level: ImageView = v.findViewById(R.id.img_level)
  }

}
