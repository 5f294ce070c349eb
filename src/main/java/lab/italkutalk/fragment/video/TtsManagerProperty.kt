/*
 * Exposes the fragment's ttsManager as a mutable property reference bound to one fragment
 * instance. Get and set cast the stored receiver back to VideoTestFragment and read or write the
 * field directly.
 */
package lab.italkutalk.fragment.video

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.manager.TextToSpeechManager

internal class TtsManagerProperty(fragment: VideoTestFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as VideoTestFragment).ttsManager
    }

    /**
     * A value that is neither null nor a TextToSpeechManager fails the cast with
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as VideoTestFragment).ttsManager = value as TextToSpeechManager?
    }

    override val name: String get() {
        return "ttsManager"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(VideoTestFragment::class.java)
    }

    override fun getSignature(): String {
        return "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
    }
}
