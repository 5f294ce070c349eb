/*
 * Request that sends one isVideo flag, built on BaseRequest.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRequest

data class InAppPayMemberReq (
    val isVideo: Boolean
) : BaseRequest()
