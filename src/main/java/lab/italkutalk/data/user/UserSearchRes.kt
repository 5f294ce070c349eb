/*
 * Holds user search results as a nullable array, each user carrying a friend status that can be
 * reassigned after parsing.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class UserSearchRes(val results: Array<Result>?) : BaseRespond() {
    class Result(
            val userID: String,
            val userPhoto: String,
            val name: String,
            val email: String,
            var friendStatus: Int
    )
}
