/*
 * Guest request for a filtered, sorted list; mode defaults to 0 when callers omit it.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.GuestRequest

data class StudyListReq(
        val mode: Int = 0,
        val sort: Int,
        val primaryLanguage: Int,
        val secondaryLanguage: Int,
        val keyword: String) : GuestRequest()
