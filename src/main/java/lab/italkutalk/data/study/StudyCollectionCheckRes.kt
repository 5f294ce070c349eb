/*
 * Response whose Result is non-null, reporting whether the vocabulary is added along with its IDs.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyCollectionCheckRes(
    val result: Result
) : BaseRespond() {
    class Result(
        val isAdded: Boolean,
        val vocabularyID: String,
        val videoID: String,
        val language: Int,
        val vocabulary: String
    )
}
