/*
 * Request carrying a room ID, message text, a hash and an integer type.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomMsgSendReq(
    val roomID: String,
    val message: String,
    val hash: String,
    val type: Int
) : BaseRequest()
