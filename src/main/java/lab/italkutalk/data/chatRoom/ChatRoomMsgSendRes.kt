/*
 * Response whose nullable Result carries a room ID, a hash and a message string.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomMsgSendRes(val result: Result?) : BaseRespond() {
    class Result(
        val roomID: String,
        val hash: String,
        val message: String
    )
}
