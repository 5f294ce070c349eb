/*
 * Request pairing a room ID with a keyword string.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomMsgSearchReq(
    val roomID: String,
    val keyword: String
) : BaseRequest()
