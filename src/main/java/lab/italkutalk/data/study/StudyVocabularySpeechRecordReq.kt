/*
 * Request body that reports one speech attempt on a vocabulary word; audioUrl may be left out.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyVocabularySpeechRecordReq(
    val vocabularyID: String,
    val mode: Int,
    val videoID: String,
    val caption: String,
    val correctRate: Int,
    val audioUrl: String = ""
) : BaseRequest()
