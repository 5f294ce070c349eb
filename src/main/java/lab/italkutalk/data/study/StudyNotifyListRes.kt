/*
 * Response carrying an optional array of notifications, each nesting one ClassInfo with time,
 * remark, language and fee.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

/**
 * results is nullable, so a response with no array must be handled separately from an empty one.
 */
class StudyNotifyListRes(
        val results: Array<Result>?
) : BaseRespond() {

    class Result(
            val studyID: String,
            val userID: String,
            val userName: String,
            val userPhoto: String,
            val grade: Float,
            val title: String,
            val subTitle: String,
            val mode: Int,
            val classInfo: ClassInfo
    )

    /**
     * fee is a Double here, while StudyListRes.List.fee is an Int.
     */
    class ClassInfo(
            val time: Long,
            val remark: String,
            val language: Int,
            val fee: Double
    )
}
