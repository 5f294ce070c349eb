/*
 * Request body for a match application; as a data class it gets value equality, copy and toString
 * over all six fields.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRequest

data class MatchApplyReq(val talkLanguage : Int,
                         val learningLanguage : Int,
                         val userPhoto : String,
                         val licenses : String,
                         val licensesInformation : String,
                         val departmentInfo: String
                         ): BaseRequest()
