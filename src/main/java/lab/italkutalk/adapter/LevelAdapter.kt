/*
 * Lists levels with their number, image, tier tag and the requirements for reaching each level.
 * The level of the current user is highlighted. The requirement numbers are computed from the
 * level in tiered formulas, and each tier continues from where the previous one ended. setLevel
 * only changes a field, so the new highlight appears when rows are next bound.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.fragment.more.LevelFragment

class LevelAdapter(context: Context, list: ArrayList<LevelFragment.Level>, level: Int) :
  ArrayAdapter<LevelFragment.Level>(context, R.layout.item_level, list) {

  /**
   * Compared with each item's level to choose the highlighted row.
   */
  private var userLevel = level

  fun setLevel(level: Int) {
    userLevel = level
  }

  override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
    val view: View
    val viewHolder: ViewHolder

    if (convertView == null) {
      view = View.inflate(context, R.layout.item_level, null)
      viewHolder = ViewHolder(view)
      view.tag = viewHolder
    } else {
      viewHolder = convertView.tag as ViewHolder
      view = convertView
    }

    val item = getItem(position)
    if (item != null) {
      // These stay empty for levels outside 0..12, because no branch matches them.
      var msg = ""
      var tag = ""
      if (item.level == 0) {
        tag = "BABY"
        msg = "${context.getString(R.string.level_correct_pronunciation)} < 100\n${context.getString(R.string.level_record_count)} < 10"
      } else if (item.level in 1..6) {
        // Levels 1 to 6 scale linearly, so level 3 needs 300 correct pronunciations and 30
        // records.
        val count = item.level * 100
        val record = item.level * 10
        tag = "ELEM."
        msg = "${context.getString(R.string.level_correct_pronunciation)} $count\n${context.getString(R.string.level_record_count)} $record"
      } else if (item.level in 7..9) {
        // These continue from level 6's 600 and 60, adding 200 and 20 per level plus video hours.
        // For example, level 8 gives 1000, 100 and 2 hours.
        val count = 600 + (item.level - 6) * 200
        val record = 60 + (item.level - 6) * 20
        val video = item.level - 6
        tag = "MIDDLE"
        msg = "${context.getString(R.string.level_correct_pronunciation)} $count\n${context.getString(R.string.level_record_count)} $record\n${context.getString(R.string.level_video_learn)} $video ${context.getString(R.string.hour)}"
      } else if (item.level in 10..12) {
        // These continue from level 9's 1200, 120 and 3 hours, adding 300, 30 and 3 hours per
        // level. For example, level 11 gives 1800, 180 and 9 hours.
        val count = 1200 + (item.level - 9) * 300
        val record = 120 + (item.level - 9) * 30
        val video = 3 + (item.level - 9) * 3
        tag = "HIGH"
        msg = "${context.getString(R.string.level_correct_pronunciation)} $count\n${context.getString(R.string.level_record_count)} $record\n${context.getString(R.string.level_video_learn)} $video ${context.getString(R.string.hour)}"
      }

      // The level is zero-padded to two digits, so level 7 shows as "Lv. 07".
      viewHolder.tv_level.text = "Lv. ${String.format("%02d", item.level)}"
      viewHolder.img_level.setImageResource(item.image)
      viewHolder.tv_rank.text = tag
      viewHolder.tv_msg.text = msg

      // The background is set on every bind, so a recycled row doesn't keep the orange highlight.
      val bgColor = if (item.level == userLevel) R.color.orange_light else R.color.white
      view.background = context.getDrawable(bgColor)
    }


    return view
  }


  private class ViewHolder constructor(v: View) {
    val tv_level: TextView = v.findViewById(R.id.tv_level)
    val tv_rank: TextView = v.findViewById(R.id.tv_rank)
    val tv_msg: TextView = v.findViewById(R.id.tv_msg)
    val img_level: ImageView = v.findViewById(R.id.img_level)

  }

}
