/*
 * Response whose Result returns the goodsID and an AndroidParams that holds only the purchase
 * token.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRespond

data class InAppPayOrderCreateRes (
    val result : Result
) : BaseRespond() {

    class Result (
        val goodsID : String,
        val androidParams: AndroidParams
    )

    class AndroidParams (
        val purchaseToken : String
    )
}
