/*
 * Like response whose nullable result holds a cue ID and the like mode.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CueLikeRes(
    val result: Result?
) : BaseRespond() {
    class Result(
        //發言ID
        val cueID: String,
        //0: 按讚; 1: 取消讚
        val mode: Int
    )
}
