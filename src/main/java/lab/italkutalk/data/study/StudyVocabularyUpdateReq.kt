package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

/**
 * mode names the practice progress to reset (2: text practice).
 */
data class StudyVocabularyUpdateReq(
        val mode: Int) : BaseRequest()
