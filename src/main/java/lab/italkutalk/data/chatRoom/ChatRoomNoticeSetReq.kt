/*
 * Request body pairing a room ID with a hasNotice boolean flag.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomNoticeSetReq(
        val roomID : String,
        val hasNotice : Boolean
) : BaseRequest()
