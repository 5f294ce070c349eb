/*
 * Response for a room's messages: an optional Result with the room's ID, title, type and mode,
 * plus an array of Message records holding sender, timing, text and read-record data.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

/**
 * result is nullable, so callers must handle a response that has no payload.
 */
class ChatRoomMsgRes(val result: Result?) : BaseRespond() {
    class Result(
        val roomID: String,
        val roomTitle: String,
        val type: Int,
        val mode: Int,
        val message: Array<Message>
    )

    /**
     * sendTime is the only var here, so it can be changed after the object is built.
     */
    class Message(
        val hash: String,
        val sendID: String,
        val sendName: String,
        val sendPhoto: String,
        var sendTime: Long,
        val type: Int,
        val mode: Int,
        val learnCount: Int,
        val day: Int,
        val time: Int,
        val timeTotal: Int,
        val text: String,
        val readRecord: Array<String>
    )
}
