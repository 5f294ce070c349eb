/*
 * Response holding one user's study profile: a Result with personal, language, teaching and fee
 * details, a nested TeacherVerify record and an array of GradeInfo entries.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

/**
 * result is nullable, so callers must handle a response that carries no profile.
 */
class StudyProfileRes(val result: Result?) : BaseRespond() {
    /**
     * Unlike the outer result, every field here has a non-null Kotlin type.
     */
    class Result(val userID: String,
                 val userName: String,
                 val userPhoto: String,
                 val selfIntroduction: String,
                 val isCollection: Boolean,
                 val nationality: Int,
                 val primaryLanguage: Int,
                 val secondaryLanguage: Int,
                 val identity: String,
                 val department: String,
                 val skypeID: String,
                 val paypal: String,
                 val fee: Int,
                 val dayTime: Array<Int>,
                 val teacherStatus: Int,
                 val teacherVerify: TeacherVerify,
                 val teach: Int,
                 val collection: Int,
                 val video: Int,
                 val gradeInfo: Array<GradeInfo>)
    /**
     * Teacher verification state, with a message, a time stored as a Long and a photo string.
     */
    class TeacherVerify(val isVerify: Int, val msg: String, val verifyTime: Long, val verifyPhoto: String)
    /**
     * One grade entry from another user, with a numeric classGrade, a remark and a Long
     * refreshTime.
     */
    class GradeInfo(val userID: String, val userName: String, val userPhoto: String, val classGrade: Int,
                    val remark: String, val refreshTime: Long)
}
