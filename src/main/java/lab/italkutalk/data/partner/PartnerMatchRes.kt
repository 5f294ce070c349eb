/*
 * Match response whose Result returns the partner ID, a room ID and the mode.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

class PartnerMatchRes(val result: Result) : BaseRespond() {
    class Result(val partnerID: String,
                 val roomID: String,
                 val mode   : Int)
}
