/*
 * Request body for a partner application, carrying profile fields on top of BaseRequest.
 */
package lab.italkutalk.data.partner

import lab.italkutalk.data.BaseRequest

/**
 * Data-class equality compares interestRegion by array reference, not by contents.
 */
data class PartnerApplyReq(val gender: Int, val nativeLanguage: Int, val learningLanguage: Int,
                            val avatar: String, val lifePhoto: String, val skill: String,
                            val interestRegion: Array<Int>) : BaseRequest()
