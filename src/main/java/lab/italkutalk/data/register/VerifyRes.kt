/*
 * Verification reply whose nullable result carries a kind, an access key and the user's ID, name,
 * photo and email.
 */
package lab.italkutalk.data.register

import lab.italkutalk.data.BaseRespond

class VerifyRes(
        val result: Result?
) : BaseRespond() {

    class Result(
            val kind: Int,
            val accessKey: String,
            val userID: String,
            val userName: String,
            val userPhoto: String,
            val userEmail: String
    )
}
