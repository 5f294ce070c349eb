/*
 * Response whose non-null Result has the request's three fields and adds a correctDay count.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyPracticeRecordRes(
        val result: Result
) : BaseRespond() {
    class Result(
            val vocabularyID: String,
            val type: Int,
            val mode: Int,
            val correctDay: Int)
}
