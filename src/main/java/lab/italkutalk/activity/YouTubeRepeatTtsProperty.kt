/*
 * Acts as a mutable property reference to the activity's ttsManager, with get and set going
 * straight through the receiver. set casts the value to TextToSpeechManager, so a null or any
 * other type throws.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.manager.TextToSpeechManager

class YouTubeRepeatTtsProperty(activity: YouTubeActivity) :
    MutablePropertyReference0(activity) {
    override fun get(): Any? = (this.receiver as YouTubeActivity).ttsManager

    override fun set(value: Any?) {
        (this.receiver as YouTubeActivity).ttsManager = value as TextToSpeechManager
    }

    override val name: String
        get() = "ttsManager"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)

    /**
     * Gives the getter's JVM signature, matching the name "ttsManager".
     */
    override fun getSignature(): String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
}
