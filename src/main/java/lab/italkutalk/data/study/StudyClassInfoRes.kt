/*
 * Response describing a study session through a nullable Result that holds the session's mode, one
 * ClassInfo plus an array of them, and per-user InfoList entries. Each ClassInfo nests separate
 * teacher and student Grade records through ClassGradeInfo, while each InfoList entry carries its
 * own GradeInfo array.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyClassInfoRes(
    val result: Result?
) : BaseRespond() {
    class Result(
        val studyID: String,
        val mode: Int,
        val refreshTime: Long,
        val infoList: Array<InfoList>,
        val classInfo: ClassInfo,
        val classInfoList: Array<ClassInfo>
    )

    class ClassInfo(
        val time: Long,
        val timeLength: Int,
        val remark: String,
        val language: Int,
        val secondaryLanguage: Int,
        val fee: Double,
        val gradeInfo: ClassGradeInfo
    )

    class ClassGradeInfo(
        val teacherGrade: Grade,
        val studentGrade: Grade
    )

    class Grade(
        val classGrade: Int,
        val serverGrade: Int,
        val connectGrade: Int,
        val remark: String,
        val refreshTime: Long
    )

    class InfoList(
        val mode: Int,
        val userID: String,
        val userPhoto: String,
        val userName: String,
        val email: String,
        val skypeID: String,
        val paypal: String,
        val gradeInfo: Array<GradeInfo>
    )

    /**
     * Unlike Grade, this holds only classGrade plus user identity fields.
     */
    class GradeInfo(
        val userID: String,
        val userName: String,
        val userPhoto: String,
        val classGrade: Int,
        val remark: String,
        val refreshTime: Long
        )
}
