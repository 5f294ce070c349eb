/*
 * Partner match request; message is optional and defaults to null when omitted.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

data class PartnerMatchReq(val partnerID:String,
                           val mode    : Int,
                           val message : String? = null) : BaseRequest()
