/*
 * Reply whose non-null result carries one language value as an Int.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularyTranslatedLanguageRes(val result: Result) : BaseRespond() {


    class Result(val language: Int)
}
