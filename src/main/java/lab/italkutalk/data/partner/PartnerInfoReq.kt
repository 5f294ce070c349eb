package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

/**
 * 파트너 상세 정보 요청
 */
data class PartnerInfoReq(val targetID : String) : BaseRequest()
