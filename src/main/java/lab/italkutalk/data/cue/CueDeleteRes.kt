/*
 * Delete response whose nullable result, when present, holds one cue ID.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CueDeleteRes(
    val result: Result?
) : BaseRespond() {
    class Result(
        //發言ID
        val cueID: String
    )
}
