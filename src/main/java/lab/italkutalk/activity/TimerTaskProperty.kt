/*
 * Mutable property reference for YouTubeActivity's timerTask: get returns the bound activity's
 * field, set casts the value to TimerTask and stores it, and the metadata names the getter.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class TimerTaskProperty(val activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.timerTask
    override fun set(value: Any?) {activity.timerTask = value as java.util.TimerTask
    }
    override val name: String get() = "timerTask"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getTimerTask()Ljava/util/TimerTask;"
}
