/*
 * Mutable property reference for the activity's videoID string: get and set go straight to the
 * bound YouTubeActivity, and set throws on the cast for null or non-String values.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class VideoIdProperty(val activity: YouTubeActivity): MutablePropertyReference0(activity){
    override fun get(): Any? = activity.videoID
    override fun set(value: Any?) {activity.videoID = value as String
    }
    override val name: String get() = "videoID"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getVideoID()Ljava/lang/String;"
}
