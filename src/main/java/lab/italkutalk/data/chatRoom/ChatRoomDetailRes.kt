/*
 * Response payload with one Result describing a room: its ID, title, integer type, notice flag, an
 * array of sticker strings and an array of Member entries, each giving user ID, name, nickname,
 * photo and an integer friendStatus.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomDetailRes(
        val result : Result
) : BaseRespond() {
    class Result(
            val roomID : String,
            val roomTitle : String,
            val roomType : Int,
            val hasNotice : Boolean,
            val RecentlyUsedStickers : Array<String>,
            val members : Array<Member>
    )
    class Member(
            val userID : String,
            val name : String,
            val nickname : String,
            val photo : String,
            val friendStatus : Int
    )
}
