/*
 * Response payload whose nullable Result carries a room ID and a list of messages, each with a
 * send time, content and an isSended flag.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomMsgCheckRes(
        val result : Result?
) : BaseRespond() {
    class Result(
            val roomID : String,
            val message : ArrayList<Message>
    )
    class Message(
            val sendTime : String,
            val content : String,
            val isSended : Boolean
    )
}
