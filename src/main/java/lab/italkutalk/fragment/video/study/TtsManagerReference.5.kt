package lab.italkutalk.fragment.video.study

import lab.italkutalk.manager.TextToSpeechManager

// Mutable reference to the fragment's ttsManager property
internal class TtsManagerReference(private val fragment: VocabularyListFragment) {
    val name: String = "ttsManager"
    val owner = VocabularyListFragment::class
    /**
     * JVM getter signature of the property, kept alongside its name and owner.
     */
    val signature: String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"

    fun get(): Any? = fragment.ttsManager

    /**
     * Throws on null or on any value that is not a TextToSpeechManager.
     */
    fun set(value: Any?) {
        fragment.ttsManager = value as TextToSpeechManager
    }
}
