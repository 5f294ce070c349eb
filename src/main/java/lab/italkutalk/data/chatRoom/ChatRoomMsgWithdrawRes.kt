/*
 * Response whose nested Result carries back a single hash string.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomMsgWithdrawRes(
        val result: Result
) : BaseRespond() {
    class Result(
            val hash : String
    )
}
