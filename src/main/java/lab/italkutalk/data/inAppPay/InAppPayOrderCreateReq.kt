/*
 * Request built from goodsID, code, cost, currency and a nested AndroidParams holding token, time,
 * order ID and sku; platform is 2 unless the caller passes another value.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRequest

class InAppPayOrderCreateReq (
    val goodsID : String,
    val code : String,
    val cost : Double,
    val currency : String,
    val androidParams: AndroidParams,
    val platform : Int = 2) : BaseRequest() {

    class AndroidParams (
        val purchaseToken : String,
        val purchaseTime : Long,
        val orderId : String,
        val sku : String
    )
}
