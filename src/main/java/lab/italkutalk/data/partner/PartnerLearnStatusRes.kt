package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

/**
 * 유저의 공부 상태 변경
 */
class PartnerLearnStatusRes(val result: Result) : BaseRespond() {
    /**
     * Holds the same single mode field that PartnerLearnStatusReq sends.
     */
    class Result(val mode : Int)
}
