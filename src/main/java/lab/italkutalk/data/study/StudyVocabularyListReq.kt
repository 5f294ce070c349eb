/*
 * Vocabulary list query built on GuestRequest rather than BaseRequest, so every field has a
 * default.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.GuestRequest

data class StudyVocabularyListReq(
        val vocabularyID: String? = null,
        val sort: Int = 0,
        val language: Int? = null,
        val keyword: String? = null) : GuestRequest()
