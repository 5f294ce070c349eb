package lab.italkutalk.manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import lab.italkutalk.tool.Method

/**
 * One sentence of speech recognition at a time over the device's SpeechRecognizer; callbacks come
 * on the main thread. After destroy() the next start() makes a new recognizer.
 */
class SpeechRecognizerManager(private val context: Context, private val listener: SpeechRecognizerListener) {

    interface SpeechRecognizerListener {
        fun onReadyForSpeech()
        fun onEndOfSpeech()
        fun onError()
        /** The best of the recognizer's hypotheses. */
        fun onResults(answer: String)
    }

    private var recognizer: SpeechRecognizer? = null

    private val recognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = listener.onReadyForSpeech()
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() = listener.onEndOfSpeech()

        override fun onError(error: Int) {
            Method.logE("SpeechRecognizer", "error $error")
            listener.onError()
        }

        override fun onResults(results: Bundle?) {
            val answer = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (answer == null) listener.onError() else listener.onResults(answer)
        }

        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** Listens for one sentence in languageCode ("en", "zh-tw"...). */
    fun start(languageCode: String) {
        val language = if (languageCode.contains("zh")) "zh-TW" else languageCode
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        val current = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(recognitionListener)
            recognizer = it
        }
        current.startListening(intent)
    }

    /** Stops listening; what was heard so far still comes to onResults. */
    fun stop() {
        recognizer?.stopListening()
    }

    /** Stops listening without a result. */
    fun cancel() {
        recognizer?.cancel()
    }

    fun destroy() {
        recognizer?.destroy()
        recognizer = null
    }
}
