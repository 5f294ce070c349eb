package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

/**
 * 유저의 시스템 상태 변경 응답
 */
class PartnerSystemStatusRes(val result: Result) : BaseRespond() {
    /**
     * Holds the same single mode field that PartnerSystemStatusReq sends.
     */
    class Result(val mode : Int)
}
