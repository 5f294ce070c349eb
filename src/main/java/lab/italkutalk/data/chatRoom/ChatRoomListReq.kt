/*
 * Request payload whose only field is an integer mode that defaults to zero when omitted.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRequest

data class ChatRoomListReq(val mode: Int = 0) : BaseRequest()
