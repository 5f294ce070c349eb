/*
 * Response whose nested Result carries a single integer mode value.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomPartnerStatusRes(
        val result: Result
) : BaseRespond() {
    class Result(
            val mode : Int
    )
}
