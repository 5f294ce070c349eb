/*
 * Bound mutable reference to one YouTubeSpeechFragment's ttsManager property, matching
 * OnDestroyTtsRef in name, owner and signature.
 */
package lab.italkutalk.fragment.video

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.manager.TextToSpeechManager

internal class PausePlayerTtsRef(fragment: YouTubeSpeechFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeSpeechFragment::class.java)

    override val name: String get() = "ttsManager"

    override fun getSignature(): String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"

    override fun get(): Any? = (receiver as YouTubeSpeechFragment).ttsManager

    /**
     * The nullable cast lets null clear the manager; a value of another type throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as YouTubeSpeechFragment).ttsManager = value as TextToSpeechManager?
    }
}
