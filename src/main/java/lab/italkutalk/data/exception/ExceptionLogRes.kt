/*
 * Response that wraps a Result holding an error function name and a reason.
 */
package lab.italkutalk.data.exception

import lab.italkutalk.data.BaseRespond

class ExceptionLogRes (
    val result: Result
) : BaseRespond() {
    class Result (
        val errorFunction : String,
        val errorReason : String
    )
}
