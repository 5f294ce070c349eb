/*
 * Request body for changing a user's profile. Every field is nullable and defaults to null, so a
 * caller names only the fields it sets.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class UserInfoUpdateReq(
        val name: String? = null,
        val email: String? = null,
        val photo: String? = null,
        val wallPhoto : String? = null,
        val gender: Int? = null,
        val message: String? = null,
        val moodMessage: String? = null,
        val nationality: Int? = null,
        val primaryLanguage: Int? = null) : BaseRequest()
