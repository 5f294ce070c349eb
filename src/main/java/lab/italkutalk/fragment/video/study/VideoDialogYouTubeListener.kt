/*
 * Connects a YouTube player in a dialog to the example sentences for one collected word. When the
 * player is ready, the play button's icon follows playback, the player's controls are hidden, and
 * the sample at fragment.videoPosition is shown. It also adds buttons for the previous sample, the
 * next sample and play/pause. The position and the two sample lists live on the fragment and are
 * shared by every handler. Positions below serverList.size index serverList, and higher positions
 * index youglishList after subtracting serverList.size. If the player fails to start, the
 * library's error dialog is shown instead.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.manager.DataManager

class VideoDialogYouTubeListener(
    private val imgPlay: ImageView?,
    private val collectedWord: String,
    private val tvSample: TextView,
    private val imgCollectionSample: ImageView,
    private val tvTranslation: TextView,
    private val imgTranslate: ImageView,
    private val imgLast: ImageView,
    private val tvComeFrom: TextView,
    private val imgNext: ImageView,
    private val fragment: VocabularyListFragment,
    private val result: StudyRelateSentenceRes.Result
) : YouTubePlayer.OnInitializedListener {

    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        player: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        // The stop icon shows while the video plays, and the play icon shows once it pauses or
        // stops, so the button matches what the toggle below does next.
        player?.setPlaybackEventListener(object : YouTubePlayer.PlaybackEventListener {
            override fun onPlaying() {
                imgPlay?.setImageResource(R.drawable.stop_blue)
            }

            override fun onStopped() {
                imgPlay?.setImageResource(R.drawable.play_blue)
            }

            override fun onPaused() {
                imgPlay?.setImageResource(R.drawable.play_blue)
            }

            override fun onBuffering(isBuffering: Boolean) {}
            override fun onSeekTo(arg0: Int) {}
        })

        // Hide the player's built-in controls
        player?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)

        // Shows the sample and its translation for the current position as soon as the player is
        // ready, before any button is pressed.
        fragment.setSample(
            fragment.serverList,
            fragment.youglishList,
            collectedWord, fragment.videoPosition, tvSample, fragment.tv_position, imgCollectionSample,
            player
        )

        fragment.setGoogleTranslation(tvSample, tvTranslation, imgTranslate)

        imgLast.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Previous stops at 0, so the position never goes negative. With serverList.size
                // 3, a move from 3 to 2 switches the label from "YouTube" to "iTalkuTalk".
                if (fragment.videoPosition > 0) {
                    fragment.videoPosition--

                    tvComeFrom.text = if (fragment.videoPosition < fragment.serverList.size) {
                        "iTalkuTalk"
                    } else {
                        "YouTube"
                    }

                    fragment.setSample(
                        fragment.serverList,
                        fragment.youglishList,
                        collectedWord,
                        fragment.videoPosition,
                        tvSample,
                        fragment.tv_position,
                        imgCollectionSample,
                        player
                    )

                    fragment.setGoogleTranslation(tvSample, tvTranslation, imgTranslate)
                }
            }
        })
        imgNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // When moreVideo is true, Next only moves through serverList, so youglishList
                // samples cannot be reached this way. The label then always reads "iTalkuTalk".
                if (fragment.moreVideo) {
                    if (fragment.videoPosition + 1 < fragment.serverList.size) {
                        fragment.videoPosition++

                        tvComeFrom.text = if (fragment.videoPosition < fragment.serverList.size) {
                            "iTalkuTalk"
                        } else {
                            "YouTube"
                        }

                        fragment.setSample(
                            fragment.serverList,
                            fragment.youglishList,
                            collectedWord,
                            fragment.videoPosition,
                            tvSample,
                            fragment.tv_position,
                            imgCollectionSample,
                            player
                        )

                        fragment.setGoogleTranslation(tvSample, tvTranslation, imgTranslate)
                    }
                } else {
                    // Otherwise Next runs across both lists together. With serverList.size 3 and
                    // youglishList.size 2, the position can reach 4, and positions 3 and 4 are
                    // labelled "YouTube".
                    if (fragment.videoPosition + 1 < fragment.serverList.size + fragment.youglishList.size)
                    {
                        fragment.videoPosition++
                        tvComeFrom.text = if (fragment.videoPosition < fragment.serverList.size) {
                            "iTalkuTalk"
                        } else {
                            "YouTube"
                        }


                        fragment.setSample(
                            fragment.serverList,
                            fragment.youglishList,
                            collectedWord,
                            fragment.videoPosition, tvSample, fragment.tv_position, imgCollectionSample,
                            player
                        )

                        fragment.setGoogleTranslation(tvSample, tvTranslation, imgTranslate)
                    }
                }
            }
        })

        imgPlay!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                player?.let {
                    // exist is called inside the fragment's scope on the current player; if it
                    // returns null, the tap does nothing.
                    val existPlayer = with(fragment) { it.exist() }

                    existPlayer?.let { player ->
                        if (!player.isPlaying) {
                            // Each play tap seeks to the sample's start, so playback restarts
                            // rather than resumes. The time is multiplied by 1000 for
                            // seekToMillis: a time of 12 gives 12000.
                            player.seekToMillis(
                                (if (fragment.serverList.size > fragment.videoPosition) {
                                    fragment.serverList[fragment.videoPosition].time
                                } else {
                                    fragment.youglishList[fragment.videoPosition - fragment.serverList.size].time
                                }) * 1000
                            )
                            player.play()
                        } else {
                            // Pausing keeps the player where it is, but the next play tap seeks
                            // back to the sample's start.
                            player.pause()
                        }
                    }
                }
            }
        })

    }

    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        result: YouTubeInitializationResult?
    ) {
        // If result is null, nothing is shown or logged.
        result?.let {
            try {
                // getErrorDialog may return null, and then no dialog is shown; 1 is the request
                // code passed to the library.
                val errorDialog = it.getErrorDialog(fragment.mActivity, 1)

                errorDialog?.let { error ->
                    error.show()
                }
            } catch (e: Exception) {
                // The exception goes to the server only when its text differs from
                // fragment.errorString; the stack trace is printed either way.
                if (fragment.errorString != e.toString()) {
                    DataManager.getInstance().doExceptionLog(
                        ExceptionLogReq("VocabularyListFragment_onInitializationFailure", e.toString())
                    )
                }

                e.printStackTrace()
            }
        }
    }
}
