/*
 * Wraps the ttsManager property of one PracticeVoiceFragment as a bound mutable property
 * reference. get and set cast the stored receiver back to the fragment and read or write that
 * field, while name, owner and signature describe the same property.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.manager.TextToSpeechManager

 internal class TtsManagerPropertyReference(receiver: PracticeVoiceFragment) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as PracticeVoiceFragment).ttsManager
    }

    /**
     * A value that is not a TextToSpeechManager fails the cast with ClassCastException, so the
     * field is left unchanged.
     */
    override fun set(value: Any?) {
        (receiver as PracticeVoiceFragment).ttsManager = value as TextToSpeechManager
    }

    override val name: String get() {
        return "ttsManager"
    }

    override fun getOwner(): KDeclarationContainer {
        return  Reflection.getOrCreateKotlinClass(PracticeVoiceFragment::class.java)
    }

    override fun getSignature(): String {
        return "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
    }
}
