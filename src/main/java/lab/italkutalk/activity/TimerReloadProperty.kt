/*
 * Wraps YouTubeActivity's timerReload as a mutable property reference that reads and writes the
 * field on the bound activity, while its name, owner and getter signature describe that field to
 * Kotlin reflection.
 */
package lab.italkutalk.activity

import java.util.Timer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class TimerReloadProperty(val activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.timerReload
    override fun set(value: Any?) {activity.timerReload = value as Timer
    }
    override val name: String get() = "timerReload"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getTimerReload()Ljava/util/Timer;"
}
