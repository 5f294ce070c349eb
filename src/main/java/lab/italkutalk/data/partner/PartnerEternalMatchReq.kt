/*
 * Request naming a partner, mode and type; message is optional.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

data class PartnerEternalMatchReq(val partnerID: String, val mode: Int, val type: Int, val message: String = "") : BaseRequest()
