/*
 * Request body pairing an email with a code, extending BaseRequest.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class CheckEmailReq(
    val email: String,
    val code: String
) : BaseRequest()
