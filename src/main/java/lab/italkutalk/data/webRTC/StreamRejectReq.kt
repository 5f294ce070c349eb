/*
 * Request carrying only a room name, built on BaseRequest.
 */
package lab.italkutalk.data.webRTC

import lab.italkutalk.data.BaseRequest

data class StreamRejectReq(
    val roomName: String
) : BaseRequest()
