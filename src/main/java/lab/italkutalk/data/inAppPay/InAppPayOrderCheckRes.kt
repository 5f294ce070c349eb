/*
 * Response whose Result returns the purchase token and goodsID, with start time, end time and
 * duration.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRespond

data class InAppPayOrderCheckRes(
    val result: Result
) : BaseRespond() {

    class Result(
        val startTime : Long,
        val endTime : Long,
        val duration : Int,
        val purchaseToken : String,
        val goodsID : String
    )
}
