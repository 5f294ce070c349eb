/*
 * Request body that sends the visited ID, class time, class length, remark and fee together.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudySubmitReq(
        val visitedID: String,
        val classTime: Long,
        val classLength: Int,
        val remark: String,
        val fee: Double) : BaseRequest()
