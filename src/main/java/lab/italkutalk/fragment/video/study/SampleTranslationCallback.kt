/*
 * Runs once a newly collected sample has been translated. It builds a vocabulary list entry from
 * the click listener's video ID and URL, the sample text and the translation. It then inserts that
 * entry at the front of the fragment's list and allList, unless an entry with the same vocabulary
 * text is already there.
 */
package lab.italkutalk.fragment.video.study

import com.google.cloud.translate.Translation

import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

/**
 * 收藏顯示結果的翻譯回調
 */
internal class SampleTranslationCallback(private val outer:SampleClickListener,
                                         private val vocId : String,
                                         private val text : String): Function1<Translation, Unit> {
    override fun invoke(p1: Translation) {
        // If the detected source language maps to server code 1, the translated text is converted
        // to traditional script.
        val list = StudyVocabularyListRes.List(vocId,
            outer.videoID,
            outer.videoUrl,
            "",
            "",
            outer.fragment.language,
            text,
            0,0,0,

            if (Method.changeLanguageToServerList(Method.getTranslationCode(p1.sourceLanguage)) == 1)
                ZhConverterUtil.toTraditional(p1.translatedText) else p1.translatedText,
            0,0,0,0,0,0,0,0,true)

        // Each list is checked on its own, so an entry missing from only one list is added only to
        // that list.
        if (outer.fragment.list.find { data -> (data as StudyVocabularyListRes.List).vocabulary == text } == null) {
            outer.fragment.list.add(0, list)
        }

        if (outer.fragment.allList.find { data -> (data as StudyVocabularyListRes.List).vocabulary == text } == null) {
            outer.fragment.allList.add(0, list)
        }
    }

}
