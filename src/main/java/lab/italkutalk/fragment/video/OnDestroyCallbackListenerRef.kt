/*
 * Binds a mutable property reference to one VideoTestFragment so that its callbackListener can be
 * read and written through the reflection API. The name, the owner and the signature describe that
 * property, while get and set cast the bound receiver to the fragment and forward to it.
 */
package lab.italkutalk.fragment.video

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OnDestroyCallbackListenerRef(fragment: VideoTestFragment) : MutablePropertyReference0(fragment) {
    override val name: String get() {
        return "callbackListener"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(VideoTestFragment::class.java)
    }

    override fun get(): Any? {
        return (receiver as VideoTestFragment).callbackListener
    }

    /**
     * A non-null value that is not a CallbackListener fails this cast with a ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as VideoTestFragment).callbackListener = value as VideoTestFragment.CallbackListener?
    }

    override fun getSignature(): String {
        return "getCallbackListener()Llab/italkutalk/fragment/video/VideoTestFragment\$CallbackListener;"
    }
}
