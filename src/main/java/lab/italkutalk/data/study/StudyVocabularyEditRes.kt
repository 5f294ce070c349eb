/*
 * Response that returns a vocabulary ID, word and translation, all wrapped in a nested Result
 * object.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularyEditRes(
        val result: Result) : BaseRespond() {
    class Result(
            val vocabularyID: String,
            val vocabulary: String,
            val translated: String)
}
