/*
 * Fills each row of a video list from a recycled adapter_video_list layout, keeping a ViewHolder
 * in the view's tag so child views are found only once per inflation. For each item it picks a
 * title from the item's language and the saved caption mode, and starts the thumbnail load. It
 * then sets the counters and colours a progress ring by practice rate. Login state from
 * DataManager decides whether the rate and ring appear, and a full 100% swaps them for the medal.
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
import lab.italkutalk.data.video.VideoListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.ImageMethodEnum

class VideoListAdapter(context: Context, list: ArrayList<VideoListRes.List>): ArrayAdapter<VideoListRes.List>(context, R.layout.adapter_video_list, list) {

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
            holder = ViewHolder(view)
            view!!.tag = holder
        } else {
            // A recycled view is expected to have come from this adapter, so its tag holds a
            // ViewHolder; any other view here would fail the cast.
            holder = view.tag as ViewHolder
        }

        val item = getItem(position)

        // With no item the view is returned as it is, still showing whatever a previous row left
        // in it.
        if (item != null) {

            // (language is 1, traditional caption mode selected)
            val mode = Pair(item.language == 1, DataManager.instance.sp?.getVideoCaptionMode("zh-tw", 3).let {
                                it == YouTubeActivity.CaptionMode.Tradition.ordinal ||
                                it == YouTubeActivity.CaptionMode.TraditionBilingual.ordinal
                            })
            // Only language 1 depends on the caption mode: traditional or traditional-bilingual
            // keeps title, and any other mode uses titleSimple. Every other language gets title.
            // If sp is null, let still runs on null, so the mode half is false and a language-1
            // item shows titleSimple.
            val title = when(mode) {
                Pair(true, true) -> item.videoInfo.title
                Pair(true, false) -> item.videoInfo.titleSimple
                else -> item.videoInfo.title
            }

            /* Image Loader Handler */
            AsyncImageLoader.loadImage(holder.img_photo, item.videoInfo.thumbnails, ImageMethodEnum.Photo)

            holder.tv_time.text = item.videoInfo.duration
            holder.tv_title.text = title
            holder.tv_collection.text = item.collection.toString()
            holder.tv_view.text = item.viewer.toString()

            val scheduleLevel = item.videoInfo.practiceRate
            holder.tv_practice_rate.text = scheduleLevel.toString() + "%"

            // Progress Bar
            holder.pb_schedule.progress = 0
            // 0–25 is red, 26–49 yellow and 50–74 green; anything else, including negatives, falls
            // to blue. A rate of 60 gives green.
            var progressDrawable: Drawable
            if (scheduleLevel in 0..25) {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_red, null)
            } else if (scheduleLevel in 26..49) {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_yellow, null)
            } else if (scheduleLevel in 50..74) {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_green, null)
            } else {
                progressDrawable = context.resources.getDrawable(R.drawable.progress_ring_blue2, null)
            }
            // Copying the old drawable's bounds lets the new ring draw in the same area without
            // waiting for a new layout pass.
            progressDrawable.bounds = holder.pb_schedule.progressDrawable.bounds
            holder.pb_schedule.progressDrawable = progressDrawable
            // Progress was zeroed first because ProgressBar ignores a set to the value it already
            // holds, so this change pushes the level into the new drawable.
            holder.pb_schedule.progress = scheduleLevel

            // Medal
            holder.img_medal.visibility = if (scheduleLevel == 100) View.VISIBLE else View.GONE

            // SUB
            holder.tv_sub.visibility = if (item.videoInfo.hasSubCaption) View.VISIBLE else View.GONE

            // practice rate
            if (DataManager.instance.sp?.userID?.isEmpty() != false) {  // not login
                // A null sp, a null userID or an empty userID all count as logged out here.
                holder.tv_practice_rate.visibility = View.GONE
                holder.pb_schedule.visibility = View.GONE
            } else {
                // When logged in, exactly 100 hides the number and the ring so that only the medal
                // stands for the finished video.
                holder.tv_practice_rate.visibility = if (scheduleLevel != 100) View.VISIBLE else View.GONE
                holder.pb_schedule.visibility = if (scheduleLevel != 100) View.VISIBLE else View.GONE
            }

            // Levels other than 0, 1 and 2 set no text, so the label from the recycled row stays.
            when(item.level) {
                0 -> holder.tv_level.text = context.resources.getString(R.string.level_easy)
                1 -> holder.tv_level.text = context.resources.getString(R.string.level_normal)
                2 -> holder.tv_level.text = context.resources.getString(R.string.level_hard)
            }
        }

        return view!!
    }


}
