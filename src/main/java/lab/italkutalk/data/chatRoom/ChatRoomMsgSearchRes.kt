/*
 * Result holds a keyword and a List of Message entries, each with a hash, sender details, send
 * time and text.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

/**
 * Unlike the message and send responses, result is declared non-null here.
 */
class ChatRoomMsgSearchRes(val result: Result) : BaseRespond() {
    class Result(
        val keyword: String,
        val messages: List<Message>
    )

    class Message(
        val hash: String,
        val sendID: String,
        val sendName: String,
        val sendPhoto: String,
        val sendTime: Long,
        val text: String
    )
}
