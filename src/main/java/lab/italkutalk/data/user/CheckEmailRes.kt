/*
 * Response wrapping a Result that carries only the user's email.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class CheckEmailRes(
    val result: Result
): BaseRespond() {

    class Result(
        val userEmail: String
    )
}
