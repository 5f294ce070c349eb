// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: only the members the app calls. The player behind it is in YouTubePlayerSupportFragment.kt.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStyle(PlayerStyle style);

    void setShowFullscreenButton(boolean show);

    void setFullscreen(boolean fullscreen);

    void cueVideo(String videoId);

    void cueVideo(String videoId, int timeMillis);

    void play();

    void pause();

    /** Throws IllegalStateException once the player is released, as callers expect. */
    boolean isPlaying();

    long getCurrentTimeMillis();

    void seekToMillis(int millis);

    void release();

    interface Provider {
    }

    enum PlayerStyle {
        CHROMELESS
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}
