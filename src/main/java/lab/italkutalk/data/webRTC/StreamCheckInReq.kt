/*
 * Request carrying a room name and a mode that defaults to 0.
 */
package lab.italkutalk.data.webRTC

import lab.italkutalk.data.BaseRequest

data class StreamCheckInReq(
    val roomName: String,
    val mode: Int = 0
) : BaseRequest()
