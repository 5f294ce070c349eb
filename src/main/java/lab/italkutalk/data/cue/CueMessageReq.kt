/*
 * Request payload asking for a cue's messages using mode, limit and based values.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

data class CueMessageReq(
        val cueID: String,
        val mode: Int,
        val limit: Int,
        val based: String
) : BaseRequest()
