/*
 * Request body that carries a vocabulary ID together with the word and its translation.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyVocabularyEditReq(
        val vocabularyID: String,
        val vocabulary: String,
        val translated: String) : BaseRequest()
