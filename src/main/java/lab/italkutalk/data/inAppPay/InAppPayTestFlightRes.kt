/*
 * Response body whose result carries two Boolean flags, isAndroid and isAllow.
 */
package lab.italkutalk.data.inAppPay

import lab.italkutalk.data.BaseRespond

/**
 * 判斷是否為 TestFlight
 */
data class InAppPayTestFlightRes(
    val result: Result
) : BaseRespond(){

    class Result(
        val isAndroid: Boolean,
        val isAllow: Boolean
    )
}
