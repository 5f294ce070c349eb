package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.manager.TextToSpeechManager

/**
 * VocabularyListFragment 的 ttsManager 屬性參照
 */
internal class TtsManagerReference(
    fragment: VocabularyListFragment
) : MutablePropertyReference0(fragment) {
    /**
     * receiver must be a VocabularyListFragment, or this cast throws.
     */
    override fun get(): Any? = (receiver as VocabularyListFragment).ttsManager

    override fun set(value: Any?) {
        (receiver as VocabularyListFragment).ttsManager = value as TextToSpeechManager?
    }

    override val name: String
        get() = "ttsManager"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(VocabularyListFragment::class.java)

    /**
     * This must match the JVM descriptor of the ttsManager getter.
     */
    override fun getSignature(): String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"

}
