/*
 * Property reference object for YouTubeActivity's timer: get and set pass straight through to the
 * bound activity's field, and set throws ClassCastException unless it is given a java.util.Timer.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class TimerProperty(val activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.timer
    override fun set(value: Any?) {activity.timer = value as java.util.Timer
    }
    override val name: String get() = "timer"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getTimer()Ljava/util/Timer;"
}
