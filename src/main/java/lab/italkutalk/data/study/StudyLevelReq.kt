/*
 * Request holding a single integer language code, built on BaseRequest.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyLevelReq(
    val language: Int
) : BaseRequest()
