/*
 * Request that carries one code string to check for a discount.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRequest

class InAppPayDiscountCheckReq (
    val code : String
) : BaseRequest()
