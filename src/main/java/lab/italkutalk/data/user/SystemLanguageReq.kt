package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

/**
 * Sends the language code and its index together, so the two must refer to the same language.
 */
data class SystemLanguageReq (
        val fcmID : String,
        val systemLanguage : String,
        val systemLanguageIndex : Int
) : BaseRequest()
