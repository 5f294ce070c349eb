/*
 * Profile fields sent as a BaseRequest; every field has a default, so callers pass only what they
 * set.
 */
package lab.italkutalk.data.register

import lab.italkutalk.data.BaseRequest

data class SupplyInfoReq(
    val photo: String? = null,
    val name: String? = null,
    val email: String? = null,
    val gender: Int = 1,
    val message: String = "",
    val nationality: Int = 1,
    val primaryLanguage: Int = 1
): BaseRequest()
