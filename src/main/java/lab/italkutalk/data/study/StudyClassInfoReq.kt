/*
 * Request identifying a study session by its studyID string alone.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyClassInfoReq(
    val studyID: String
) : BaseRequest()
