/*
 * Response body that carries a single Double rate inside a nested Result object.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudySpeakRateRes(
        val result: Result) : BaseRespond() {
    class Result(
            val rate: Double)
}
