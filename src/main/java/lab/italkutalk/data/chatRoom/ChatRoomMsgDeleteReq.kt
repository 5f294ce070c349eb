/*
 * Request body carrying a room ID and a message hash as a BaseRequest.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomMsgDeleteReq(
    val roomID: String,
    val hash: String
) : BaseRequest()
