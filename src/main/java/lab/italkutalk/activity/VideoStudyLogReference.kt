/*
 * Mutable property reference to the activity's videoStudyLogJson. The getter reads the field from
 * the receiver, and the setter casts the value to VideoStudyLogRes, so a value of another type
 * fails the cast.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0Impl

import lab.italkutalk.data.video.VideoStudyLogRes

internal class VideoStudyLogReference(receiver: Any) : MutablePropertyReference0Impl(receiver, YouTubeActivity::class.java, "videoStudyLogJson", "getVideoStudyLogJson()Llab/italkutalk/data/video/VideoStudyLogRes;", 0) {

    override fun get(): Any? {
        return (this.receiver as YouTubeActivity).videoStudyLogJson
    }

    override fun set(value: Any?) {
        (this.receiver as YouTubeActivity).videoStudyLogJson = value as VideoStudyLogRes
    }
}
