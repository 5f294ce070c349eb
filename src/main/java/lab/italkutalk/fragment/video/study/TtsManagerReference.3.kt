package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.manager.TextToSpeechManager

/**
 * Property reference bound to one fragment; get and set read and write its ttsManager directly.
 */
private class TtsManagerReference(fragment: PracticeVoiceFragment) :
    MutablePropertyReference0(fragment) {
    override fun get(): Any? = (receiver as PracticeVoiceFragment).ttsManager

    override fun set(value: Any?) {
        (receiver as PracticeVoiceFragment).ttsManager = value as TextToSpeechManager?
    }

    override val name: String
        get() = "ttsManager"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PracticeVoiceFragment::class.java)

    /**
     * JVM getter signature of ttsManager, returning TextToSpeechManager.
     */
    override fun getSignature(): String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
}
