/*
 * Request body carrying the new mood message a user sets.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRequest

data class UserMoodEditReq(val moodMessage : String) : BaseRequest()
