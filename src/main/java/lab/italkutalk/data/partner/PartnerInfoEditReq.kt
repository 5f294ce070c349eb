package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

/**
 * 파트너 정보 수정 요청
 */
data class PartnerInfoEditReq(val nativeLanguage: Int,
                              val learningLanguage: Int,
                              val avatar: String,
                              val skill: String,
                              val interestRegion: Array<Int>) : BaseRequest()
