/*
 * Request naming a target user ID and an integer mode to apply.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRequest

data class MatchEditReq(val targetID: String,
                        val mode: Int) : BaseRequest()
