/*
 * Carries email, password and system language for sign-up as a GuestRequest.
 */
package lab.italkutalk.data.register

import lab.italkutalk.data.GuestRequest

data class SignUpReq(
    val email: String,
    val password: String,
    val systemLanguage: String,
): GuestRequest()
