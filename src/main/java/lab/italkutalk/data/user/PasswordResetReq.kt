/*
 * Request of id, code and password; unlike the others it extends no base class.
 */
package lab.italkutalk.data.user

data class PasswordResetReq(
    val id: String,
    val code: String,

    val password: String
)
