/*
 * Request naming one message to delete, by its cue ID and message UID.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

data class CueMessageDelReq(
    val cueID: String,
    val msgUID: String
) : BaseRequest()
