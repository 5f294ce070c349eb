/*
 * Request naming a room, integer type and mode codes, a hash, a count limit and a read flag.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomMsgReq(
    val roomID: String,
    val type: Int,
    val mode: Int,
    val hash: String,
    val limit: Int,
    val read: Boolean
) : BaseRequest()
