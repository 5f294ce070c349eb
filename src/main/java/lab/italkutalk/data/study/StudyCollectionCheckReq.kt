/*
 * Request asking about one vocabulary word in a given language code.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyCollectionCheckReq(
    val language: Int,
    val vocabulary: String
) : BaseRequest()
