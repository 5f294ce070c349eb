/*
 * Handles a resend result by logging each message through Method.logE; an empty array logs
 * nothing, and the callback itself sends nothing.
 */
package lab.italkutalk.fragment.chat.chatRoom

import lab.italkutalk.database.Message
import lab.italkutalk.tool.Method

internal object ResendCallback : (Array<Message>) -> Unit {

    override fun invoke(it: Array<Message>) {
        for(item in it) {
            Method.logE("resend call back",":$item")
        }
    }
}
