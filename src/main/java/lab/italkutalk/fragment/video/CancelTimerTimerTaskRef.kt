/*
 * Bound mutable reference to one YouTubeSpeechFragment's timerTask property; get and set read and
 * write that fragment's TimerTask directly.
 */
package lab.italkutalk.fragment.video

import java.util.TimerTask
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CancelTimerTimerTaskRef(fragment: YouTubeSpeechFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeSpeechFragment::class.java)

    override val name: String get() = "timerTask"

    /**
     * The signature names the JVM getter, so it must change if the property is renamed or its type
     * changes.
     */
    override fun getSignature(): String = "getTimerTask()Ljava/util/TimerTask;"

    override fun get(): Any? = (receiver as YouTubeSpeechFragment).timerTask

    override fun set(value: Any?) {
        (receiver as YouTubeSpeechFragment).timerTask = value as TimerTask?
    }
}
