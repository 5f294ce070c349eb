/*
 * Request body carrying only a targetID string, extending BaseRequest.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomPartnerStatusReq(
        val targetID : String
) : BaseRequest()
