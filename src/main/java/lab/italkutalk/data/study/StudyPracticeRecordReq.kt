/*
 * Immutable request naming a vocabulary item with integer type and mode codes.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyPracticeRecordReq(
        val vocabularyID: String,
        val type: Int,
        val mode: Int
) : BaseRequest()
