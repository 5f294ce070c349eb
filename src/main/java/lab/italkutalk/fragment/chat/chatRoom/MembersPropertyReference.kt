/*
 * Exposes ChatRoomFragment's members array as a Kotlin mutable property reference bound to one
 * fragment. get and set cast the stored receiver and then read or write the property, while name,
 * owner and signature describe that property for reflection.
 */
package lab.italkutalk.fragment.chat.chatRoom

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.data.chatRoom.ChatRoomDetailRes

class MembersPropertyReference(fragment: ChatRoomFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as ChatRoomFragment).members
    }

    /**
     * The unchecked cast throws for null or for any value that is not an array.
     */
    override fun set(t: Any?) {
        (receiver as ChatRoomFragment).members = t as Array<ChatRoomDetailRes.Member>
    }

    override val name: String
        get() = "members"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ChatRoomFragment::class.java)
    }

    override fun getSignature(): String {
        return "getMembers()[Llab/italkutalk/data/chatRoom/ChatRoomDetailRes\$Member;"
    }
}
