package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.manager.TextToSpeechManager

/**
 * Property reference to the ttsManager of the fragment passed in, which is used as the receiver.
 */
internal class TtsManagerReference(fragment: PracticeTextFragment) :
    MutablePropertyReference0(fragment) {
    override fun get(): Any? = ((receiver) as PracticeTextFragment).ttsManager
    override fun getName(): String = "ttsManager"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PracticeTextFragment::class.java)
    override fun getSignature(): String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
    /**
     * Casts to TextToSpeechManager?, so null is accepted but other types throw.
     */
    override fun set(value: Any?) {
        (receiver as PracticeTextFragment).ttsManager = value as TextToSpeechManager?
    }
}
