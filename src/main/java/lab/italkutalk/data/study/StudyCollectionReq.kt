/*
 * Request pairing a visitedID with a boolean collection flag.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyCollectionReq(
    val visitedID: String,
    val collection: Boolean
): BaseRequest()
