/*
 * Reference object for YouTubeActivity's videoStudyLogJson, a VideoStudyLogRes: get and set access
 * the field on the bound activity, while name, owner class and JVM getter signature describe it
 * for Kotlin reflection.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.data.video.VideoStudyLogRes

class VideoStudyLogJsonProperty(val activity: YouTubeActivity): MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.videoStudyLogJson
    override fun set(value: Any?) {activity.videoStudyLogJson = value as VideoStudyLogRes
    }
    override val name: String get() = "videoStudyLogJson"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getVideoStudyLogJson()Llab/italkutalk/data/video/VideoStudyLogRes;"
}
