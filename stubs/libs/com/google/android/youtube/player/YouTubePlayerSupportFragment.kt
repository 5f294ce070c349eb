// Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment (YouTube Android Player
// API, not served). No video is drawn: the player "plays" by advancing its current time with the
// clock and reports its events to the listeners on the main looper, as the real player does.
package com.google.android.youtube.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Ignores the developer key and always reports success with wasRestored false, where the real
 * fragment can report onInitializationFailure, for instance when the YouTube service is missing,
 * and passes true for a restored player. While playing, the time grows with the uptime clock
 * without limit, since no video length is known, so playback never reaches an end as a real video
 * does.
 */
open class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {

    private var player: ClockPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** Hands a new player to the listener; a player handed out before is released. */
    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        player?.releaseIfNeeded()
        val newPlayer = ClockPlayer()
        player = newPlayer
        newPlayer.handler.post { listener.onInitializationSuccess(this, newPlayer, false) }
    }

    override fun onDestroy() {
        player?.releaseIfNeeded()
        player = null
        super.onDestroy()
    }

    private class ClockPlayer : YouTubePlayer {
        val handler = Handler(Looper.getMainLooper())
        private var playbackListener: YouTubePlayer.PlaybackEventListener? = null
        private var fullscreenListener: YouTubePlayer.OnFullscreenListener? = null
        private var videoId: String? = null
        private var fullscreen = false

        // Read from other threads (callers poll the time on a Timer).
        @Volatile private var released = false
        @Volatile private var playing = false
        @Volatile private var positionMillis = 0L
        @Volatile private var startedAt = 0L

        private fun checkReleased() {
            if (released) throw IllegalStateException("This YouTubePlayer has been released")
        }

        private fun post(event: (YouTubePlayer.PlaybackEventListener) -> Unit) {
            handler.post { if (!released) playbackListener?.let(event) }
        }

        fun releaseIfNeeded() {
            if (!released) release()
        }

        override fun setPlaybackEventListener(listener: YouTubePlayer.PlaybackEventListener?) {
            checkReleased()
            playbackListener = listener
        }

        override fun setOnFullscreenListener(listener: YouTubePlayer.OnFullscreenListener?) {
            checkReleased()
            fullscreenListener = listener
        }

        // No controls are drawn, whatever the style.
        override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle?) = checkReleased()

        override fun setShowFullscreenButton(show: Boolean) = checkReleased()

        override fun setFullscreen(fullscreen: Boolean) {
            checkReleased()
            if (this.fullscreen == fullscreen) return
            this.fullscreen = fullscreen
            handler.post { if (!released) fullscreenListener?.onFullscreen(fullscreen) }
        }

        override fun cueVideo(videoId: String?) = cueVideo(videoId, 0)

        override fun cueVideo(videoId: String?, timeMillis: Int) {
            checkReleased()
            val wasPlaying = playing
            playing = false
            this.videoId = videoId
            positionMillis = timeMillis.toLong()
            if (wasPlaying) post { it.onStopped() }
        }

        override fun play() {
            checkReleased()
            if (playing || videoId == null) return
            startedAt = SystemClock.uptimeMillis()
            playing = true
            post { it.onPlaying() }
        }

        override fun pause() {
            checkReleased()
            if (!playing) return
            positionMillis = currentTimeMillis
            playing = false
            post { it.onPaused() }
        }

        override fun isPlaying(): Boolean {
            checkReleased()
            return playing
        }

        override fun getCurrentTimeMillis(): Long {
            checkReleased()
            return if (playing) positionMillis + SystemClock.uptimeMillis() - startedAt else positionMillis
        }

        override fun seekToMillis(millis: Int) {
            checkReleased()
            positionMillis = millis.toLong()
            startedAt = SystemClock.uptimeMillis()
            post { it.onSeekTo(millis) }
        }

        override fun release() {
            checkReleased()
            released = true
            playing = false
            handler.removeCallbacksAndMessages(null)
        }
    }
}
