package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

/**
 * 유저의 공부 상태 변경
 */
data class PartnerLearnStatusReq(val mode : Int) : BaseRequest()
