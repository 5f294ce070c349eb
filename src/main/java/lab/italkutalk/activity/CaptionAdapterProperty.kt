/*
 * Exposes YouTubeActivity's captionAdapter through a Kotlin property reference bound to one
 * activity, while the name, owner and getter signature describe it to reflection.
 */
package lab.italkutalk.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import lab.italkutalk.adapter.VideoCaptionAdapter

class CaptionAdapterProperty(private val activity: YouTubeActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = activity.captionAdapter
    /**
     * Any value that is not a VideoCaptionAdapter, null included, makes the cast throw.
     */
    override fun set(value: Any?) {activity.captionAdapter = value as VideoCaptionAdapter}
    override val name: String get() = "captionAdapter"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeActivity::class.java)
    override fun getSignature(): String = "getCaptionAdapter()Llab/italkutalk/adapter/VideoCaptionAdapter;"
}
