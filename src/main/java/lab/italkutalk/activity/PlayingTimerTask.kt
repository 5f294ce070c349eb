/*
 * Timer task that keeps the caption list in step with playback, doing its work on the UI thread.
 * Each run checks that a player is present and playing and takes the whole second of playback. In
 * repeat mode it loops the current caption; otherwise it highlights the caption whose time equals
 * that second.
 */
package lab.italkutalk.activity

import android.widget.ListView
import java.util.TimerTask
import lab.italkutalk.R

class PlayingTimerTask(private val activity: YouTubeActivity) : TimerTask() {
    override fun run() {
        // Stuff that updates the UI
        activity.runOnUiThread next@ {
            // The tick does nothing when exist yields null or the player is paused.
            val player = activity.exist(activity.player) ?: return@next
            if (!player.isPlaying()) return@next

            // Integer division truncates, so 12,750 ms gives 12, and a caption at time 12 matches
            // for that whole second.
            val time = (player.getCurrentTimeMillis() / 1000)
            // Repeat mode needs a current caption, and -1 means none is selected.
            if (activity.isRepeatOpen && activity.currentPositionOfCaptionList != -1) {
                // When a next caption exists, reaching its start seeks back to the current
                // caption's start, so with current at 10 and next at 15 the player jumps to 10,000
                // ms at second 15.
                if (activity.mainCaptionList.size != activity.currentPositionOfCaptionList + 1) {
                    if (time >= this.activity.mainCaptionList[activity.currentPositionOfCaptionList + 1].time.toInt()) {
                        activity.clickPositionOfCaptionList = activity.currentPositionOfCaptionList
                        activity.isCaptionSeekTo = true
                        activity.findViewById<ListView>(R.id.captionListView).setSelection(activity.currentPositionOfCaptionList)
                        activity.setVideoTime(activity.mainCaptionList[activity.currentPositionOfCaptionList].time.toInt() * 1000)
                    }
                } else if (time >= this.activity.videoLength.toInt() - 1) {
                    activity.clickPositionOfCaptionList = activity.currentPositionOfCaptionList
                    activity.isCaptionSeekTo = true
                    activity.findViewById<ListView>(R.id.captionListView).setSelection(activity.currentPositionOfCaptionList)
                    activity.setVideoTime(activity.mainCaptionList[activity.currentPositionOfCaptionList].time.toInt() * 1000) // last caption: repeat once the video end is reached

                }
            } else {
                // An expanded panel (-1 means none) is collapsed before the highlight moves to the
                // first caption whose time equals the current second.
                if (activity.expandPosition != -1) activity.setCaptionPanelView(activity.expandPosition, false)
                (activity.mainCaptionList.indices).firstOrNull { activity.mainCaptionList[it].time == time }
                        ?.let {
                            activity.currentPositionOfCaptionList = it
                            activity.findViewById<ListView>(R.id.captionListView).setSelection(activity.currentPositionOfCaptionList)
                            activity.setCaptionBackground(activity.currentPositionOfCaptionList)
                        }
            }
        }
    }
}
