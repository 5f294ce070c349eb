/*
 * Request carrying a speaking rate as a Double; it extends BaseRequest.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudySpeakRateReq(val rate: Double) : BaseRequest()
