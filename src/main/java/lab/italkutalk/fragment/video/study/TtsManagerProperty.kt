/*
 * Exposes the fragment's ttsManager as a Kotlin mutable property reference bound to one fragment
 * instance. get and set read and write the field directly, and set casts the new value to
 * TextToSpeechManager.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import lab.italkutalk.manager.TextToSpeechManager

internal class TtsManagerProperty(fragment: DictionaryFragment) :
    MutablePropertyReference0(fragment) {
    override fun get() = (receiver as DictionaryFragment).ttsManager
    override fun set(value: Any?) {
        (receiver as DictionaryFragment).ttsManager = value as TextToSpeechManager
    }

    /**
     * The name, JVM getter signature and owner class describe the property to Kotlin reflection.
     */
    override val name get() = "ttsManager"
    override fun getSignature() = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
    override fun getOwner() = Reflection.getOrCreateKotlinClass(DictionaryFragment::class.java)
}
