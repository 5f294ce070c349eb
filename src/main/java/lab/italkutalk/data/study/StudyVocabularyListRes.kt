/*
 * Models the reply to a vocabulary list query. Its nullable result holds one keyword's settings
 * plus an array of word entries, each with its source video, practice counters and status fields.
 * Callers must null-check result before reading list.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyVocabularyListRes(val result: Result?) : BaseRespond() {

    class Result(
        val vocabularyID: String,
        val sort: Int,
        val language: Int,
        val keyword: String,
        val primaryLanguage: Int,
        val list: Array<List>
    )

    /**
     * Inside this class, the name List means this nested type rather than kotlin.collections.List,
     * so Result.list is an array of these entries.
     */
    class List(
        var vocabularyID: String,
        val videoID: String,
        val videoUrl: String,
        val videoTitle: String,
        val thumbnails: String,
        val language: Int,
        var vocabulary: String,
        var practiceCount: Int,
        var correctCount: Int,
        var spellCorrectCount: Int,
        var translated: String,
        var spellCorrectDay: Int,
        var speakCorrectDay: Int,
        var voiceSpellCorrectDay: Int,
        var voiceSpeakCorrectDay: Int,
        var textPracticeStatus: Int,
        var textSpeakPracticeStatus: Int,
        var voicePracticeStatus: Int,
        var voiceSpeakPracticeStatus: Int,
        var hasExample: Boolean
    )
}
