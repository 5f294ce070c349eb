/*
 * Guest request carrying an email; kind defaults to 2 unless passed.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.GuestRequest

data class ForgotReq(
    val kind: Int = 2,

    val email: String
) : GuestRequest()
