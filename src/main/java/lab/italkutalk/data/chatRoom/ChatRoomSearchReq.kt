/*
 * Request body pairing a targetID string with an integer mode.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomSearchReq(
        val targetID: String,
        val mode: Int
) : BaseRequest()
