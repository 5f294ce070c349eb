/*
 * Response whose nested Result carries a single hasNotice boolean value.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomNoticeSetRes(
        val result: Result
) : BaseRespond() {
    class Result(
            val hasNotice : Boolean
    )
}
