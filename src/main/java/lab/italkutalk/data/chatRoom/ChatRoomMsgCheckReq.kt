/*
 * Request payload sending a room ID, a room type and a list of SendMessage entries, each holding a
 * send time and content as strings.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

class ChatRoomMsgCheckReq (
        val roomID : String,
        val roomType : Int,
        val message : ArrayList<SendMessage>
        ) : BaseRequest(){
    class SendMessage(
            val sendTime : String,
            val content : String
    )
}
