/*
 * Response whose Result gives a code's Double discount, with its start and end times as Long
 * values.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRespond

data class InAppPayDiscountCheckRes(
    val result: Result
) : BaseRespond() {

    class Result(
        val code : String,
        val discount : Double,
        val startTime : Long,
        val endTime : Long
    )
}
