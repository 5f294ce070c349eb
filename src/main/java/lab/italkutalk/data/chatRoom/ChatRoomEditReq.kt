/*
 * Request payload carrying a room ID and an integer mode, built on BaseRequest.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomEditReq (
        val roomID : String,
        val mode : Int): BaseRequest()
