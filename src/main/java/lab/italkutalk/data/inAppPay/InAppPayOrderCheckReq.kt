/*
 * Request that carries one purchase token for an order check.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRequest

class InAppPayOrderCheckReq (
    val purchaseToken : String
) : BaseRequest()
