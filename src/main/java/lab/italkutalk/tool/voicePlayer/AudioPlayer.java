/*
 * Plays one AudioItem at a time, through a MediaPlayer for a path or URL or through TextToSpeech
 * for text. Starting and stopping each run as an AsyncTask, and the listener passed in is called
 * on the main thread only when the task returned no exception. Settings sit in one static config
 * that every AudioPlayerBuild call replaces, and speech re-reads it at init and before each
 * utterance. isPlay checks both engines, and cancel stops and shuts them down.
 */
package lab.italkutalk.tool.voicePlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Locale;

public class AudioPlayer {
    private MediaPlayer mMediaPlayer;
    private String Tag = "AudioPlayer";
    private TextToSpeech textToSpeech;
    /**
     * This config is static, so it is shared by all players, and a later build changes what
     * earlier players read.
     */
    private static AudioPlayConfig mAudioPlayConfig = new AudioPlayConfig();

    public static class AudioPlayConfig {
        /**
         * TextToSpeech speech rate, where 1.0 is normal speed.
         */
        public float voiceSpeed = 0.7f;
        public int playTimeLimit = -1;
        public Locale language;
    }

    public static AudioPlayer AudioPlayerBuild(Context context, AudioPlayConfig AudioPlayConfig, OnInitListener onInitListener) {
        // The config is replaced before the engine is created, so the init callback below reads
        // this one.
        AudioPlayer.mAudioPlayConfig = AudioPlayConfig;
        return new AudioPlayer(context, onInitListener);
    }

    AudioPlayer(Context context, OnInitListener initListener) {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        textToSpeech = new TextToSpeech(context, status -> {
            // Language and rate are applied only when init succeeds, and on ERROR the init
            // listener is never called.
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(mAudioPlayConfig.language);
                textToSpeech.setSpeechRate(mAudioPlayConfig.voiceSpeed);
                if (initListener != null) {
                    initListener.onInit();
                }
            }
        });
    }

    /**
     * Returns false between items, and also while a MediaPlayer is still preparing, because it
     * only reports playing after start.
     */
    public boolean isPlay() {
        if ((mMediaPlayer != null && mMediaPlayer.isPlaying()) || (textToSpeech != null && textToSpeech.isSpeaking())) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    public void start(AudioItem audioItem, @NonNull OnStartListener listener) {
        // AsyncTask.execute runs its tasks one at a time in order, so a stop queued earlier
        // finishes before this start begins.
        new StartPlayTask(audioItem).execute(listener);
    }

    @SuppressLint("NewApi")
    public void pause(@NonNull OnStopListener listener) {
        new StopPlayTask().execute(listener);
    }

    /**
     * Media player errors are swallowed. After the TTS shutdown, this instance can no longer
     * speak, so a new player has to be built.
     */
    public void cancel() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
        }
        if (textToSpeech != null) {
            try {
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
            } catch (Exception e) {
            }
            textToSpeech.shutdown();
        }
    }

    /**
     * The work runs off the main thread. onPostExecute then hands the item to the listener on the
     * main thread.
     */
    class StartPlayTask extends AsyncTask<OnStartListener, Void, Exception> {
        private OnStartListener mOnListener;
        AudioItem audioItem;

        public StartPlayTask(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        protected Exception doInBackground(OnStartListener... listeners) {
            mOnListener = listeners[0];
            Log.e(Tag, "StartPlay");
            try {
                // A null type throws here. The exception is returned and logged, and onStarted is
                // not called.
                switch (audioItem.type) {
                    case AUDIO_PLAYER:
                        audioPlay(audioItem.value);
                        break;
                    case TEXT_TO_SPEECH:
                        ttsPlay(audioItem.value);
                        break;
                }
                // audioPlay and ttsPlay catch their own exceptions, so a failed prepare or speak
                // still returns null and onStarted is still called. The caller then sees isPlay as
                // false.
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            if (e == null) {
                mOnListener.onStarted(audioItem);
            } else {
                e.printStackTrace();
                Log.e(Tag, e.toString());
            }
        }

        /**
         * prepare() blocks, which is acceptable on this background thread. Any previous player is
         * released first, and on failure the field is set to null so isPlay reports false.
         */
        private void audioPlay(String url) {
            try {
                Log.e(Tag, "audioPlay:" + url);
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(Tag, e.toString());
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        }

        private void ttsPlay(String text) {
            try {
                if (textToSpeech != null) {
                    Log.e(Tag, "ttsPlay:" + text);
                    // Re-applying the shared config before each utterance means changes made to it
                    // after init take effect at the next item.
                    textToSpeech.setLanguage(mAudioPlayConfig.language);
                    textToSpeech.setSpeechRate(mAudioPlayConfig.voiceSpeed);
                    // QUEUE_FLUSH drops any utterance still pending, so only this text is spoken.
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(Tag, e.toString());
            }
        }
    }

    /**
     * Stops whichever engine is sounding. If both throw, the speech exception overwrites the media
     * one and is the only one reported.
     */
    class StopPlayTask extends AsyncTask<OnStopListener, Void, Exception> {
        private OnStopListener mOnListener;

        @Override
        protected Exception doInBackground(OnStopListener... listeners) {
            mOnListener = listeners[0];
            Log.e(Tag, "StopPlay");
            Exception call = null;
            try {
                // A media player that exists but is not playing is left as it is.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.setOnCompletionListener(null);
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            } catch (Exception e) {
                call = e;
            }
            if (textToSpeech != null) {
                try {
                    if (textToSpeech.isSpeaking()) {
                        textToSpeech.stop();
                    }
                } catch (Exception e) {
                    call = e;
                }
            }
            return call;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            if (e == null) {
                mOnListener.onStoped();
            } else {
                e.printStackTrace();
                Log.e(Tag, e.toString());
            }

        }
    }

    public interface OnStartListener {
        void onStarted(AudioItem audioItem);
    }

    public interface OnStopListener {
        void onStoped();
    }

    public interface OnInitListener {
        void onInit();
    }
}
