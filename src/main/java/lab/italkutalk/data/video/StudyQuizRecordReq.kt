/*
 * Records one caption quiz answer as mode, video, caption and a correctness flag.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class StudyQuizRecordReq(
        val mode: Int,
        val videoID: String,
        val caption: String,
        val isCorrect: Boolean
) : BaseRequest()
