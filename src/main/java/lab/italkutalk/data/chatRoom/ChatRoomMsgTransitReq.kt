/*
 * Request pairing a list of room IDs with a list of messages, each holding a mutable hash, type
 * code and asset string.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomMsgTransitReq(
    val roomIDs: ArrayList<String>,
    val messages: ArrayList<Message>,
) : BaseRequest() {
    class Message(
        var hash: String,
        var type: Int,
        var asset: String
    )
}
