/*
 * Verification sent as a GuestRequest; kind and platform are required, while uid, email and code
 * default to null.
 */
package lab.italkutalk.data.register

import lab.italkutalk.data.GuestRequest
import lab.italkutalk.data.Platform

data class VerifyReq(
    val kind: Int,
    val platform: Platform,
    val uid: String? = null,
    val email: String? = null,
    val code: String? = null,
): GuestRequest()
