/*
 * Exposes PracticeTextFragment's ttsManager property as a bound, mutable Kotlin property
 * reference. Its get and set act on the receiver fragment, while name, owner and the JVM getter
 * signature describe the property for reflection.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.manager.TextToSpeechManager

// Tts Manager Reference
internal class TtsManagerReference(fragment: PracticeTextFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (this.receiver as PracticeTextFragment).ttsManager
    }

    /**
     * Any value other than a TextToSpeechManager fails the cast, null included.
     */
    override fun set(value: Any?) {
        (this.receiver as PracticeTextFragment).ttsManager = value as TextToSpeechManager
    }

    override val name: String get() {
        return "ttsManager"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PracticeTextFragment::class.java)
    }

    override fun getSignature(): String {
        return "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
    }
}
