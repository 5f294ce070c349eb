/*
 * Request data holding the editable study profile fields; it extends BaseRequest.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

/**
 * dayTime is an Array, so the generated equals and hashCode compare it by reference, not by
 * contents.
 */
data class StudyProfileEditReq(val teacherStatus: Int,
                               val selfIntroduction: String, val secondaryLanguage: Int,
                               val identity: String, val department: String,
                               val fee: Int, val dayTime: Array<Int>, val photo: String) : BaseRequest()
