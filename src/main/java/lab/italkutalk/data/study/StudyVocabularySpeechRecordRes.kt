/*
 * Reply to a speech record request; its result echoes vocabularyID, mode, videoID and caption, but
 * not correctRate.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularySpeechRecordRes(val result: Result) : BaseRespond() {

    class Result(val vocabularyID: String, val mode: Int, val videoID: String, val caption: String)
}
