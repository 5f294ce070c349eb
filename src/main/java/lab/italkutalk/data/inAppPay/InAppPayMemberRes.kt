/*
 * Response whose Result reports a membership flag, start and end times, a duration, ad flags, a
 * watch count and a java.util.ArrayList of showAD integers.
 */
package lab.italkutalk.data.inAppPay

import java.util.ArrayList

import lab.italkutalk.data.BaseRespond

data class InAppPayMemberRes (
    val result: Result
) : BaseRespond() {

    class Result (
        val isMember : Boolean,
        val startTime : Long,
        val endTime : Long,
        val duration : Int,
        val isAD : Boolean,
        val watchTimes : Int,
        val showAD: ArrayList<Int>
    )
}
