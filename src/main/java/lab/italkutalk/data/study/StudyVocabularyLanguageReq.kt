/*
 * Request body that carries one integer language code, built on BaseRequest.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRequest

data class StudyVocabularyLanguageReq(
        val language: Int) : BaseRequest()
