/*
 * Request payload carrying a room ID and an integer room type, built on BaseRequest.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomDetailReq (
        val roomID : String,
        val roomType : Int): BaseRequest()
