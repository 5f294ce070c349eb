/*
 * Request data for deleting a cue, identified only by its cueID.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRequest

data class CueDeleteReq(
    //發言ID
    val cueID: String
) : BaseRequest()
