/*
 * Reply whose nested Result carries a userID and a mode.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

class PartnerEternalMatchRes(val result: Result) : BaseRespond() {

    class Result (val userID: String, val mode: Int)
}
