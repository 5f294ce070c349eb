/*
 * Response whose nested Result carries a single nickName string value.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

class ChatRoomNickNameEditRes(
        val result: Result
) : BaseRespond() {
    class Result(
            val nickName : String
    )
}
