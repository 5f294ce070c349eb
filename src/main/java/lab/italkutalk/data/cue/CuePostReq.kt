/*
 * Request payload for a new cue: privacy value, text content, photo strings and tags.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

data class CuePostReq(
        val privacy: Int,
        val content: String,
        val photo: Array<String>,
        val tags: Array<String>
) : BaseRequest()
