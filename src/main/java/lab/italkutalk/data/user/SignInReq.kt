/*
 * Guest request with required kind and platform; uid, email and password default to null.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.GuestRequest
import lab.italkutalk.data.Platform

data class SignInReq(
    val kind: Int,
    val platform: Platform,
    val uid: String? = null,
    val email: String? = null,
    val password: String? = null
) : GuestRequest()
