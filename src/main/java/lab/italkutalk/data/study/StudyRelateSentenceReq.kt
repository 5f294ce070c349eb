/*
 * Request for sentences related to a keyword, sent with a language code and an html string.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyRelateSentenceReq(val language: Int, val keyword: String, val html: String) : BaseRequest()
