/*
 * Request naming one notifyID; readAll defaults to false when omitted.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class NotifyDeleteReq(
    val notifyID: String,
    val readAll: Boolean = false
) : BaseRequest()
