/*
 * Request body carrying a room ID and a message hash, extending BaseRequest.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomMsgWithdrawReq(
        val roomID : String,
        val hash : String
) : BaseRequest()
