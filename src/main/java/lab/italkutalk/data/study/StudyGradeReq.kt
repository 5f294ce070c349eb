/*
 * Immutable request that carries three integer grades, a remark and a class time for one chat
 * room.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyGradeReq(
        val chatRoomID: String,
        val studyGrade: Int,
        val serverGrade: Int,
        val connectGrade: Int,
        val remark: String,
        val classTime: Long
) : BaseRequest()
