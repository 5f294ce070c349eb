/*
 * Carries a single email address; as a data class it compares by value.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class VerifyEmailReq(val email: String) : BaseRequest()
