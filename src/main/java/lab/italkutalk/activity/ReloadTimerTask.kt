/*
 * A Timer task that turns the no-caption message into a reload prompt. Tapping the prompt asks
 * again for the video's details.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.TextView

import java.util.TimerTask

import lab.italkutalk.R
import lab.italkutalk.data.video.VideoDetailReq
import lab.italkutalk.manager.DataManager

class ReloadTimerTask(private val activity: YouTubeActivity) : TimerTask() {

    override fun run() {
        // Timer tasks run on a background thread, and views may only be changed on the main
        // thread.
        activity.runOnUiThread {
            val tvNoCaption = activity.findViewById<TextView>(R.id.tv_no_caption)
            tvNoCaption.text = activity.getString(R.string.video_learn_reload)
            activity.findViewById<TextView>(R.id.tv_no_caption).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Each tap sends a new request, so repeated taps send more than one.
                    DataManager.getInstance().doVideoDetail(VideoDetailReq(activity!!.videoID, activity!!.videoUrl, 1))
                }
            })
        }
    }
}
