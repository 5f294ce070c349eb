/*
 * Exposes the ttsManager of one VideoTestFragment as a bound mutable property reference. Reads and
 * writes go straight to the fragment's property after the receiver is cast. The declared name, the
 * owner class and the getter signature describe the property to the reflection API.
 */
package lab.italkutalk.fragment.video

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.manager.TextToSpeechManager

internal class SetAllPlayerPauseTtsManagerRef(fragment: VideoTestFragment) : MutablePropertyReference0(fragment) {
    override val name: String get() {
        return "ttsManager"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(VideoTestFragment::class.java)
    }

    override fun get(): Any? {
        return (receiver as VideoTestFragment).ttsManager
    }

    /**
     * Only null or a TextToSpeechManager passes this cast; any other value throws.
     */
    override fun set(value: Any?) {
        (receiver as VideoTestFragment).ttsManager = value as TextToSpeechManager?
    }

    override fun getSignature(): String {
        return "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
    }
}
