/*
 * Response whose nullable result carries nothing but a cueID string.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CuePostRes(
        val result: Result?
) : BaseRespond() {
    class Result(
            val cueID: String
    )
}
