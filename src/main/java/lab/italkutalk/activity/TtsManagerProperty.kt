/*
 * Property reference over YouTubeActivity's ttsManager that reads and writes it on the activity
 * given at construction, while name, owner and signature let reflection identify the getter.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.manager.TextToSpeechManager

class TtsManagerProperty(val activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.ttsManager
    /**
     * Any value that is not a TextToSpeechManager, null included, makes the cast throw.
     */
    override fun set(value: Any?) {activity.ttsManager = value as TextToSpeechManager
    }
    override val name: String get() = "ttsManager"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;"
}
