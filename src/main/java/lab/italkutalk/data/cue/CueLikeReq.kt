/*
 * Request to like or unlike one cue, chosen by the mode field.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

data class CueLikeReq(
    //發言ID
    val cueID: String,
    //0: 按讚; 1: 取消讚
    val mode: Int
) : BaseRequest()
