/*
 * Request body pairing a friend ID with a nickName, extending BaseRequest.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomNickNameEditReq(
        val friendID : String,
        val nickName : String
) : BaseRequest()
