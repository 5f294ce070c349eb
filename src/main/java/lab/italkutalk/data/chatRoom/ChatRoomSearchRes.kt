/*
 * Response whose Result is nullable, so callers must handle null before reading roomID and type.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomSearchRes(
        val result: Result?
) : BaseRespond() {
    class Result(
            val roomID:String,
            val type:Int
    )
}
