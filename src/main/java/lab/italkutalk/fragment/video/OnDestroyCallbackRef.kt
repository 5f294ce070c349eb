/*
 * Bound mutable reference to one YouTubeSpeechFragment's callbackListener property, reading and
 * writing that fragment's CallbackListener directly.
 */
package lab.italkutalk.fragment.video

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OnDestroyCallbackRef(fragment: YouTubeSpeechFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeSpeechFragment::class.java)

    override val name: String get() = "callbackListener"

    /**
     * The getter signature uses the JVM nested-class name YouTubeSpeechFragment$CallbackListener,
     * with the dollar sign escaped in the Kotlin string.
     */
    override fun getSignature(): String = "getCallbackListener()Llab/italkutalk/fragment/video/YouTubeSpeechFragment\$CallbackListener;"

    override fun get(): Any? = (receiver as YouTubeSpeechFragment).callbackListener

    override fun set(value: Any?) {
        (receiver as YouTubeSpeechFragment).callbackListener = value as YouTubeSpeechFragment.CallbackListener?
    }
}
