/*
 * Reads and writes the fragment's ttsManager property through get and set, and reports its name,
 * owning class and getter signature, so a holder of this object acts on the fragment's field
 * directly.
 */
package lab.italkutalk.fragment.video

import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.manager.TextToSpeechManager

class TtsManagerReference(
    private val fragment: YouTubeSpeechFragment) {
    val name: String
        get() = "ttsManager"

    val owner: KDeclarationContainer
        get() = YouTubeSpeechFragment::class

    val signature: String
        get() = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"

    fun get(): TextToSpeechManager? {
        return fragment.ttsManager
    }

    fun set(o: Any?) {
        // A null value clears the field; a non-null value that is not a TextToSpeechManager throws
        // ClassCastException.
        fragment.ttsManager = o as TextToSpeechManager?
    }
}
