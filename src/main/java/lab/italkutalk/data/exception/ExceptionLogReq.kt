/*
 * Request body that pairs the name of a failing function with its reason, built on BaseRequest.
 */
package lab.italkutalk.data.exception

import lab.italkutalk.data.BaseRequest

data class ExceptionLogReq (
    val errorFunction : String,
    val errorReason : String
) : BaseRequest()
