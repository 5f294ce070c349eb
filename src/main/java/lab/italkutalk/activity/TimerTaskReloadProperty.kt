/*
 * Binds YouTubeActivity's timerTaskReload to a property reference object, so the field can be read
 * or replaced through the reference. Set accepts only a TimerTask, and owner and signature report
 * the activity class and its getter.
 */
package lab.italkutalk.activity

import java.util.TimerTask
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class TimerTaskReloadProperty(val activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.timerTaskReload
    override fun set(value: Any?) {activity.timerTaskReload = value as TimerTask
    }
    override val name: String get() = "timerTaskReload"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getTimerTaskReload()Ljava/util/TimerTask;"
}
