/*
 * Request body that carries only the study ID to cancel, built on BaseRequest.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudySubmitCancelReq(
        val studyID: String) : BaseRequest()
