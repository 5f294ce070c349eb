/*
 * Request naming a target user by ID along with a mode integer.
 */
package lab.italkutalk.data.social

import lab.italkutalk.data.BaseRequest

data class SocialUserEditReq(
    val targetID: String,
    val mode: Int
) : BaseRequest()
