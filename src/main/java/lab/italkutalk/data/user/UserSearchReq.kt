/*
 * Request body for a user search, carrying one keyword string.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class UserSearchReq(val keyword : String) : BaseRequest()
