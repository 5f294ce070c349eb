/*
 * Wraps an Android TextToSpeech engine and reports its state through the integer ttsStatus. The
 * init callback records the engine's start-up result, shows a toast on failure and calls
 * SpeakerListener.initSuccess on success. speakText checks the current locale, speaks only while
 * the status is SUCCESS, and returns the status so callers can react. setLanguage chooses the
 * locale that speakText re-checks, and releaseSpeaker ends use of the engine.
 */
package lab.italkutalk.manager

import android.annotation.SuppressLint
import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast

import java.util.Locale

import lab.italkutalk.R
import lab.italkutalk.tool.Method

@SuppressLint("StaticFieldLeak")
class TextToSpeechManager(val context: Context, listener: SpeakerListener) {
    private val speaker: TextToSpeech
    /**
     * Codes: 0 (TextToSpeech.SUCCESS) ready, 1 output error, 2 engine still installing, 3 general
     * error, 4 language data missing or unsupported, 5 any other init result. It stays 0, equal to
     * SUCCESS, until the init callback assigns it.
     */
    private var ttsStatus = 0
    val isSpeaking: Boolean
        get() = speaker.isSpeaking

    fun setSpeechRate(speed: Float = 0.8f) {
        speaker.setSpeechRate(speed)
    }

    /**
     * The contains checks run in order and the first match wins. Any code that matches none,
     * Chinese included, falls back to Traditional Chinese. The availability result is not checked
     * here; speakText checks it.
     */
    fun setLanguage(language: String) {
        speaker.language =
            if (language.contains("en")) {
                Locale.US
            } else if (language.contains("ja")) {
                Locale.JAPANESE
            } else if (language.contains("es")) {
                Locale("es", "ES")
            } else if (language.contains("th")) {
                Locale("th", "TH")
            } else if (language.contains("ko")) {
                Locale.KOREAN
            } else if (language.contains("vi")) {
                Locale("vi", "VN")
            } else if (language.contains("de")) {
                Locale.GERMAN
            } else if (language.contains("fr")) {
                Locale.FRENCH
            } else if (language.contains("ru")) {
                Locale("ru", "RU")
            } else {
                Locale.TRADITIONAL_CHINESE
            }
    }

    interface SpeakerListener {
        fun initSuccess()
    }

    fun speakText(text: String): Int {
        // Re-applying the current locale returns its availability, so the language is checked
        // again on every call.
        when (speaker.setLanguage(speaker.language)) {
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                // Only the first failing call shows this toast. Status 4 then blocks speaking and
                // further toasts until a supported language is set.
                if (ttsStatus == TextToSpeech.SUCCESS) {
                    Toast.makeText(context, context.getString(R.string.tts_not_yet), Toast.LENGTH_SHORT).show()
                    ttsStatus = 4
                }
            }
            else -> {
                // Only status 4 is recovered here. Init failures 1, 2, 3 and 5 remain until a new
                // engine is created.
                if (ttsStatus == 4) {
                    ttsStatus = TextToSpeech.SUCCESS
                }
            }
        }
        if (ttsStatus == TextToSpeech.SUCCESS) {
            // QUEUE_FLUSH drops anything still queued, so a new call interrupts the previous
            // utterance.
            speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0")
        }
        // Init failures repeat their toast on every call, while statuses 0 and 4 show nothing
        // here.
        when (ttsStatus) {
            1 -> {
                Toast.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
            }
            2 -> {
                Toast.makeText(
                    context,
                    context.getString(R.string.tts_installing),
                    Toast.LENGTH_SHORT
                ).show()
            }
            3 -> {
                Toast.makeText(context, context.getString(R.string.tts_not_install), Toast.LENGTH_SHORT).show()
            }
            else -> {

            }
        }

        return ttsStatus
    }

    fun releaseSpeaker() {
        // stop ends any current speech before shutdown releases the engine; this instance does not
        // speak after that.
        speaker.stop()
        speaker.shutdown()
    }

    fun stopSpeaking() {
        speaker.stop()
    }

    init {
        speaker = TextToSpeech(context,
            { status: Int ->
                when (status) {
                    TextToSpeech.ERROR_NOT_INSTALLED_YET -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.tts_installing),
                            Toast.LENGTH_SHORT
                        ).show()
                        ttsStatus = 2
                    }
                    TextToSpeech.SUCCESS -> {
                        // Applies the default rate of 0.8, below the engine's normal rate of 1.0.
                        setSpeechRate()
                        // ttsStatus is assigned before initSuccess runs, so a speakText call from
                        // inside it sees SUCCESS.
                        ttsStatus = TextToSpeech.SUCCESS
                        listener.initSuccess()
                    }
                    TextToSpeech.ERROR_OUTPUT -> {
                        Toast.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
                        ttsStatus = 1
                    }
                    TextToSpeech.ERROR -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.tts_not_install),
                            Toast.LENGTH_SHORT
                        ).show()
                        ttsStatus = 3
                    }
                    else -> {
                        // Any other init code is recorded as 5 with no toast. speakText then
                        // neither speaks nor warns.
                        ttsStatus = 5
                    }
                }

                Method.logE("ttsStatus", ttsStatus.toString())
            }
        )
    }
}
