/*
 * Response to a partner info edit; its nested Result repeats the five fields of PartnerInfoEditReq
 * with the same types.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRespond

/**
 * 파트너 정보 수정 응답
 */
class PartnerInfoEditRes (val result: Result) : BaseRespond() {
    class Result(val nativeLanguage : Int,
                 val learningLanguage : Int,
                 val avatar : String,
                 val skill : String,
                 val interestRegion : Array<Int>)
}
