/*
 * Exposes the fragment's ttsManager as a readable and writable property reference bound to one
 * ChatRoomFragment.
 */
package lab.italkutalk.fragment.chat.chatRoom

import kotlin.jvm.internal.MutablePropertyReference0Impl
import lab.italkutalk.manager.TextToSpeechManager

internal class TtsManagerReference(fragment: ChatRoomFragment) : MutablePropertyReference0Impl(
    fragment,
    ChatRoomFragment::class.java,
    "ttsManager",
    "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;",
    0
) {
    /**
     * The receiver is cast back to ChatRoomFragment on every access.
     */
    override fun get(): Any? = (receiver as ChatRoomFragment).ttsManager

    /**
     * The value is cast to TextToSpeechManager, so a value of another type fails here.
     */
    override fun set(value: Any?) {
        (receiver as ChatRoomFragment).ttsManager = value as TextToSpeechManager
    }

}
