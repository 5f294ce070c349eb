/*
 * Mutable property reference to the activity's ttsManager. The getter reads the field from the
 * receiver, and the setter casts the value to TextToSpeechManager, so a value of another type
 * fails the cast.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0Impl

import lab.italkutalk.manager.TextToSpeechManager

internal class TtsManagerReference(receiver: Any) : MutablePropertyReference0Impl(receiver, YouTubeActivity::class.java, "ttsManager", "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;", 0) {

    override fun get(): Any? {
        return (this.receiver as YouTubeActivity).ttsManager
    }

    override fun set(value: Any?) {
        (this.receiver as YouTubeActivity).ttsManager = value as TextToSpeechManager
    }
}
