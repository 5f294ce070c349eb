package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

/**
 * 유저의 시스템 상태 변경
 */
data class PartnerSystemStatusReq(val mode : Int) : BaseRequest()
