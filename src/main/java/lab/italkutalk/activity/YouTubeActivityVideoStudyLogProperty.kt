/*
 * Implements a mutable property reference to YouTubeActivity.videoStudyLogJson by hand: get and
 * set cast the bound receiver to the activity and read or write the field. The name, owner and
 * signature describe that property's getter.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.data.video.VideoStudyLogRes

internal class YouTubeActivityVideoStudyLogProperty(activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as YouTubeActivity).videoStudyLogJson
    }

    /**
     * A value that is not a VideoStudyLogRes throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as YouTubeActivity).videoStudyLogJson = value as VideoStudyLogRes
    }

    override val name: String get() {
        return "videoStudyLogJson"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    }

    override fun getSignature(): String {
        return "getVideoStudyLogJson()Llab/italkutalk/data/video/VideoStudyLogRes;"
    }
}
