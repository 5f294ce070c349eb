/*
 * Response whose nullable Result echoes a user's ID and name with a friendStatus code.
 */
package lab.italkutalk.data.social

import lab.italkutalk.data.BaseRespond

class SocialUserEditRes(
    val result: Result?
) : BaseRespond() {
    class Result(
        val userID: String,
        val userName: String,
        val friendStatus: Int
    )
}
