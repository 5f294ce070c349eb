/*
 * Exposes the fragment's callbackListener as a bound mutable property reference: reads and writes
 * go to the fragment passed in as receiver, while name, owner class and getter signature describe
 * that property.
 */
package lab.italkutalk.fragment.chat.chatRoom

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class CallbackListenerReference(fragment: ChatRoomFragment) : MutablePropertyReference0(fragment) {

    override fun get() = (receiver as ChatRoomFragment).callbackListener

    /**
     * A value that is not a CallbackListener, null included, makes this cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChatRoomFragment).callbackListener = value as ChatRoomFragment.CallbackListener
    }

    override val name: String
        get() = "callbackListener"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ChatRoomFragment::class.java)

    override fun getSignature(): String =
        "getCallbackListener()Llab/italkutalk/fragment/chat/chatRoom/ChatRoomFragment\$CallbackListener;"
}
