/*
 * Exposes ChatRoomFragment's callbackListener as a Kotlin mutable property reference bound to one
 * fragment. get and set cast the stored receiver and then read or write the property, while name,
 * owner and signature describe that property for reflection.
 */
package lab.italkutalk.fragment.chat.chatRoom

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class CallbackListenerPropertyReference(fragment: ChatRoomFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as ChatRoomFragment).callbackListener
    }

    /**
     * The cast throws for any value that is not a CallbackListener, including null.
     */
    override fun set(t: Any?) {
        (receiver as ChatRoomFragment).callbackListener = t as ChatRoomFragment.CallbackListener
    }

    override val name: String
        get() = "callbackListener"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ChatRoomFragment::class.java)
    }

    override fun getSignature(): String {
        return "getCallbackListener()Llab/italkutalk/fragment/chat/chatRoom/ChatRoomFragment\$CallbackListener;"
    }
}
