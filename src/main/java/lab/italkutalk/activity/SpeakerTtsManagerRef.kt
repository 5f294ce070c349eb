/*
 * A changeable property reference tied to one YouTubeActivity, with get and set that read and
 * write that activity's ttsManager.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0Impl

import lab.italkutalk.manager.TextToSpeechManager

internal class SpeakerTtsManagerRef(activity: YouTubeActivity) : MutablePropertyReference0Impl(activity, YouTubeActivity::class.java, "ttsManager", "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;", 0) {
                override fun get(): Any? = (this.receiver as YouTubeActivity).ttsManager

                /**
                 * The value is cast to TextToSpeechManager, so null or any other type fails here.
                 */
                override fun set(value: Any?) {
                    (this.receiver as YouTubeActivity).ttsManager = value as TextToSpeechManager
                }
            }
