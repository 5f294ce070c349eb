/*
 * Response that returns one integer language code inside a nested Result object.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularyLanguageRes(
        val result: Result) : BaseRespond() {
    class Result(
            val language: Int)
}
