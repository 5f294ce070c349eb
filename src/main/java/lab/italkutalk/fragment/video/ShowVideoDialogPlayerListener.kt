/*
 * Drives one YouTube player through a combined sequence of example videos for a collected word,
 * and keeps the fragment's shared state in step. When the player is ready, it is stored on the
 * fragment, the previous, next and play buttons are wired, and the current video is loaded paused.
 * Positions below serverList.size index serverList, and later ones index youglishList.
 * onStateChange records in the fragment whether playback is running, and the play button reads
 * that flag.
 */
package lab.italkutalk.fragment.video

import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.tool.Method

/**
 * videoID is a shared mutable holder: onReady loads whatever it holds, and each navigation writes
 * the newly chosen id back into it for any other holder of the same Ref.
 */
class  ShowVideoDialogPlayerListener(
    private val collectedWord: String,
    private val tvSample: TextView,
    private val tvTranslation: TextView,
    private val imgCollectionSample: ImageView,
    private val imgTranslate: ImageView,
    private val imgLast: ImageView,
    private val tvComeFrom: TextView,
    private val videoID: Ref.ObjectRef<String>,
    private val imgNext: ImageView,
    private val imgPlay: ImageView,
    private val fragment: YouTubeCaptionCollectionListFragment,
    private val result: StudyRelateSentenceRes.Result
) : AbstractYouTubePlayerListener() {
    override fun onReady(youTubePlayer: YouTubePlayer) {
        // The play button goes through fragment.youtubePlayer rather than the callback argument,
        // so the player is stored here before any button is wired.
        fragment. youtubePlayer = youTubePlayer
        fragment. youtubePlayer.addListener(fragment. tracker)

        fragment.setSample(
            fragment. serverList,
            fragment. youglishList,
            collectedWord,
            fragment. videoPosition,
            tvSample,
            tvTranslation,
            fragment. tv_position,
            imgCollectionSample
        )
        fragment.setGoogleTranslation(
            tvSample,
            tvTranslation,
            imgTranslate
        )

        imgLast. setOnClickListener {
            // Stops at the first entry, so a press at position 0 does nothing.
            if (fragment. videoPosition > 0) {
                fragment. videoPosition--
                tvComeFrom.text =
                    if (fragment. videoPosition < fragment. serverList.size) "iTalkuTalk"
                    else "YouTube"

                // Only serverList entries supply a videoID; positions in youglishList set
                // relativeVideoID to an empty string.
                fragment. relativeVideoID = if (fragment. videoPosition < fragment. serverList.size) fragment. serverList[fragment. videoPosition].videoID else ""

                // Maps the combined position to a list entry: with serverList.size 3, position 2
                // extracts the id from serverList[2]'s URL, while position 4 uses
                // youglishList[1]'s stored id.
                videoID.element = if (fragment. videoPosition < fragment. serverList.size)
                    Method.getYouTubeID(fragment. serverList[fragment. videoPosition].videoUrl)
                else
                    fragment. youglishList[fragment. videoPosition - fragment. serverList.size].youtubeID

                // loadVideo starts playback in this library, so pause() follows to leave the new
                // video stopped until the play button is pressed.
                youTubePlayer.loadVideo(videoID.element, 0f)
                youTubePlayer.pause()
                // Refreshed after the position changes so the sample and translation match the new
                // entry.
                fragment.setSample(
                    fragment. serverList,
                    fragment. youglishList,
                    collectedWord,
                    fragment. videoPosition,
                    tvSample,
                    tvTranslation,
                    fragment. tv_position,
                    imgCollectionSample
                )
                fragment.setGoogleTranslation(
                    tvSample,
                    tvTranslation,
                    imgTranslate
                )
            }
        }

        imgNext. setOnClickListener {
            // The bound is the total of both lists: with 3 server and 2 other entries, next
            // advances up to position 4 and does nothing there.
            if (fragment. videoPosition + 1 < fragment. serverList.size + fragment. youglishList.size) {
                fragment. videoPosition += 1
                tvComeFrom.text =
                    if (fragment. videoPosition < fragment. serverList.size) "iTalkuTalk"
                    else "YouTube"

                fragment. relativeVideoID = if (fragment. videoPosition < fragment. serverList.size) fragment. serverList[fragment. videoPosition].videoID else ""

                videoID.element = if (fragment. videoPosition < fragment. serverList.size)
                    Method.getYouTubeID(fragment. serverList[fragment. videoPosition].videoUrl)
                else
                    fragment. youglishList[fragment. videoPosition - fragment. serverList.size].youtubeID

                youTubePlayer.loadVideo(videoID.element, 0f)
                youTubePlayer.pause()
                fragment.setSample(
                    fragment. serverList,
                    fragment. youglishList,
                    collectedWord,
                    fragment. videoPosition,
                    tvSample,
                    tvTranslation,
                    fragment. tv_position,
                    imgCollectionSample
                )
                fragment.setGoogleTranslation(
                    tvSample,
                    tvTranslation,
                    imgTranslate
                )
            }
        }

        imgPlay. setOnClickListener {
            // isRemotePlaying is maintained by onStateChange, so a press while playing pauses, and
            // any other state seeks to the entry's start and plays.
            if (fragment. isRemotePlaying) {
                fragment. youtubePlayer.pause()
            } else {
                // Reads time from whichever list the current position falls in, and passes it to
                // seekTo as the start point.
                val millisInSeconds: Int =
                    if (fragment. videoPosition < fragment. serverList.size) fragment. serverList[fragment. videoPosition].time else fragment. youglishList[fragment. videoPosition - fragment. serverList.size].time

                fragment. youtubePlayer.seekTo(millisInSeconds.toFloat())
                fragment. youtubePlayer.play()
            }
        }

        // Same load-then-pause for the starting video, done after the buttons are wired.
        youTubePlayer.loadVideo(videoID.element, 0f)
        youTubePlayer.pause()
        Method.logE("youtubePlayer", "onReady")
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        Method.logE("youtubePlayer", "sec: $second")
    }

    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        Method.logE("youtubePlayer", state.name)
        // Only PLAYING, PAUSED and ENDED change the flag and icon; every other state leaves both
        // unchanged.
        when (state) {
            PlayerConstants.PlayerState.PLAYING -> {
                fragment. isRemotePlaying = true
                imgPlay. setImageResource(R.drawable.stop_blue)
            }

            PlayerConstants.PlayerState.PAUSED -> {
                fragment. isRemotePlaying = false
                imgPlay. setImageResource(R.drawable.play_blue)
                Method.logE("youtubePlayer", "暫停")
            }

            PlayerConstants.PlayerState.ENDED -> {
                fragment. isRemotePlaying = false
                imgPlay. setImageResource(R.drawable.play_blue)
                Method.logE("youtubePlayer", "結束")
            }
            else -> {
            }
        }
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
        Method.logE("youtubePlayer", "onVideoId")
    }

    override fun onError(
        youTubePlayer: YouTubePlayer,
        error: PlayerConstants.PlayerError
    ) {
        // Errors only produce a toast and a log line; the position, flag and buttons stay as they
        // were.
        Toast
            .makeText(
                fragment. mActivity,
                fragment.getString(R.string.player_problem_try_again),
                Toast.LENGTH_SHORT
            ).show()
        Method.logE("youtubePlayer", "error: ${error.name}")
    }
}
