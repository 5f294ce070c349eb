/*
 * Toggles playback. A paused player seeks to the current sentence and plays, while a playing one
 * pauses. Nothing happens if player or exist() gives null.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class VideoPlayClickListener(private val runnable: RelatedSentenceRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        with(runnable.fragment) {
            player?.exist()?.let {player ->
                if (!player.isPlaying) {
                    // Positions below list.size read the server list; higher ones read
                    // youglishList offset by list.size, so with 3 server entries, position 4 reads
                    // youglishList[1]. time is multiplied by 1000 for seekToMillis.
                    player.seekToMillis(if (runnable.fragment.list.size > runnable.fragment.videoPosition)
                        (runnable.fragment.list[runnable.fragment.videoPosition] as StudyRelateSentenceRes.ServerList).time * 1000
                    else
                        (runnable.fragment.youglishList[runnable.fragment.videoPosition - runnable.fragment.list.size] as StudyRelateSentenceRes.YouglishList).time * 1000)
                    player.play()
                } else {
                    player.pause()
                }
            }
        }
    }
}
