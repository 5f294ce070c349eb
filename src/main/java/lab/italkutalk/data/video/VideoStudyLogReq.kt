/*
 * Data-class request holding a mode, a language, a keyword and a system language, compared by
 * value.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoStudyLogReq(
        val mode: Int,
        val language: Int,
        val keyword: String,
        val systemLanguage: String
) : BaseRequest()
