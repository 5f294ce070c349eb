/*
 * Request identifying a study by studyID, with an integer mode for the reply.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyReplyReq(val studyID: String, val mode: Int) : BaseRequest()
