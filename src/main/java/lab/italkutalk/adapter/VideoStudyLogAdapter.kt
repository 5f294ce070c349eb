/*
 * Binds each study-log entry to the same row layout a video list uses, reusing inflated views
 * through a ViewHolder in the tag. For each row it chooses a title by language and caption mode,
 * loads the thumbnail and writes the counts. It also picks a ring colour from the practice rate.
 * Whether the rate and ring show depends on a stored user ID, and a rate of 100 shows a medal
 * instead.
 */
package lab.italkutalk.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.video.VideoStudyLogRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum

/**
 * The layout given to ArrayAdapter only serves its default getView; because getView is overridden,
 * rows are inflated explicitly below.
 */
class VideoStudyLogAdapter(context: Context, list: ArrayList<VideoStudyLogRes.List>): ArrayAdapter<VideoStudyLogRes.List>(context, R.layout.adapter_video_list, list) {

    /**
     * Holds every child lookup for one inflated row; it is created once and then read back from
     * the tag each time the view is reused.
     */
    private class ViewHolder(v: View) {
        val img_photo: ImageView = v.findViewById(R.id.img_photo)
        val img_medal: ImageView = v.findViewById(R.id.img_medal)
        val tv_time: TextView = v.findViewById(R.id.tv_time)
        val tv_title: TextView = v.findViewById(R.id.tv_title)
        val tv_collection: TextView = v.findViewById(R.id.tv_collection)
        val tv_view: TextView = v.findViewById(R.id.tv_view)
        val tv_level: TextView = v.findViewById(R.id.tv_level)
        val tv_practice_rate: TextView = v.findViewById(R.id.tv_practice_rate)
        val tv_sub: TextView = v.findViewById(R.id.tv_sub)
        val pb_schedule: ProgressBar = v.findViewById(R.id.pb_schedule)
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = View.inflate(context, R.layout.adapter_video_list, null)
            holder = ViewHolder(view!!)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val item = getItem(position)

        if (item != null) {

            // (language is 1, traditional caption mode selected)
            val mode = Pair(item.language == 1, DataManager.instance.sp?.getVideoCaptionMode("zh-tw", 3).let {
                it == YouTubeActivity.CaptionMode.Tradition.ordinal ||
                        it == YouTubeActivity.CaptionMode.TraditionBilingual.ordinal
            })
            // For language 1, a Tradition or TraditionBilingual caption mode gives title, and
            // other modes give titleSimple. Any other language always gives title. A missing sp
            // makes the mode half false.
            val title = when(mode) {
                Pair(true, true) -> item.videoInfo.title
                Pair(true, false) -> item.videoInfo.titleSimple
                else -> item.videoInfo.title
            }

            /* ImageLoader Handler */
            AsyncImageLoader.loadImage(holder.img_photo, item.videoInfo.thumbnails, ImageMethodEnum.Photo)

            holder.tv_time.text = item.videoInfo.duration
            holder.tv_title.text = title
            holder.tv_collection.text = item.collection.toString()
            holder.tv_view.text = item.viewer.toString()

            val schedule = item.videoInfo.practiceRate
            holder.tv_practice_rate.text = schedule.toString() + "%"
            // ProgressBar
            holder.pb_schedule.progress = 0
            var progressDrawable: Drawable
            // The ranges are checked in order, so 25 is red and 26 yellow. 74 is green and 75
            // upward is blue2, as is any negative rate.
            if (schedule in 0..25) {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_red, null)
            } else if (schedule in 26..49) {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_yellow, null)
            } else if (schedule in 50..74) {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_green, null)
            } else {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_blue2, null)
            }
            // The replacement drawable takes the current ring's bounds so it fills the same area
            // at once.
            progressDrawable.bounds = holder.pb_schedule.progressDrawable.bounds
            holder.pb_schedule.progressDrawable = progressDrawable

            // Setting the real value after the reset to 0 makes ProgressBar apply the level to the
            // drawable just installed. The earlier reset matters because a set to the same value
            // is skipped.
            holder.pb_schedule.progress = schedule
            // Medal
            holder.img_medal.visibility = if (schedule == 100) View.VISIBLE else View.GONE
            // SUB
            holder.tv_sub.visibility = if (item.videoInfo.hasSubCaption) View.VISIBLE else View.GONE

            // The check is true when sp or userID is null or when userID is empty, so every one of
            // these hides the rate and the ring.
            if (DataManager.instance.sp?.userID?.isEmpty() != false) {  // not login
                holder.tv_practice_rate.visibility = View.GONE
                holder.pb_schedule.visibility = View.GONE
            } else {
                // A logged-in user sees the rate and ring below 100; at 100 both hide while the
                // medal shows.
                holder.tv_practice_rate.visibility = if (schedule != 100) View.VISIBLE else View.GONE
                holder.pb_schedule.visibility = if (schedule != 100) View.VISIBLE else View.GONE
            }

            // An unmatched level leaves tv_level with the text from whichever row last used this
            // view.
            when(item.level) {
                0 -> holder.tv_level.text = context.resources.getString(R.string.level_easy)
                1 -> holder.tv_level.text = context.resources.getString(R.string.level_normal)
                2 -> holder.tv_level.text = context.resources.getString(R.string.level_hard)
            }
        }

        return view!!
    }


}
