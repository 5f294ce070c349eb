/*
 * Bound mutable reference to one YouTubeSpeechFragment's timer property; get and set go straight
 * to that fragment's Timer.
 */
package lab.italkutalk.fragment.video

import java.util.Timer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CancelTimerTimerRef(fragment: YouTubeSpeechFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeSpeechFragment::class.java)

    override val name: String get() = "timer"

    override fun getSignature(): String = "getTimer()Ljava/util/Timer;"

    override fun get(): Any? = (receiver as YouTubeSpeechFragment).timer

    /**
     * Null is accepted and clears the field; a value that is not a Timer throws ClassCastException
     * at the cast.
     */
    override fun set(value: Any?) {
        (receiver as YouTubeSpeechFragment).timer = value as Timer?
    }
}
