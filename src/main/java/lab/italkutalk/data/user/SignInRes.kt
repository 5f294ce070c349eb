/*
 * Response whose Result may be null; when present it carries kind, accessKey and user identity
 * fields.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class SignInRes(
    val result: Result?
): BaseRespond() {

    class Result(
        val kind: Int,

        val accessKey: String,
        val userID: String,
        val userPhoto: String,
        val userName: String,
        val userEmail: String
    )
}
