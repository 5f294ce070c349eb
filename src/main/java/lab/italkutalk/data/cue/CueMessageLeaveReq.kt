/*
 * Request payload naming one cue, the message text and tagged people as plain strings.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

data class CueMessageLeaveReq(
        val cueID: String,
        val message: String,
        val tagPeople: Array<String>
) : BaseRequest()
