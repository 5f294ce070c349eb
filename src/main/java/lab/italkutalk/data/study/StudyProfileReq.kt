/*
 * Request that names, by targetID, the user whose study profile is wanted.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyProfileReq(val targetID: String) : BaseRequest()
