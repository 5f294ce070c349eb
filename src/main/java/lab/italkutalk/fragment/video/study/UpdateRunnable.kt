/*
 * Loads a successful vocabulary-list response into PracticeVoiceFragment. It resets the fragment's
 * sort, list and allList and saves a record through DataManager. Entries with an empty translation
 * are then sent to doRecursionTranslation in batches of 50 behind a loading dialog, finishing in
 * TranslationDoneCallback. When no entry needs translating, the fragment is sorted at once. Any
 * other response is ignored.
 */
package lab.italkutalk.fragment.video.study

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.doRecursionTranslation

class UpdateRunnable (val fragment: PracticeVoiceFragment, private val arg: Any) : Runnable {

    override fun run() {

        // arg is cast without a check, so a non-StudyVocabularyListRes argument throws, while a
        // non-zero status or null result leaves the fragment untouched.
        if ((arg as StudyVocabularyListRes).status == 0 && arg.result != null) {

            val englishCaption = DataManager.getInstance().sp?.getVideoCaptionMode("zh-tw", 3)
            val isEnglishMode = fragment.language == 1
            val isEnglishSimpleMode = englishCaption != null && englishCaption == YouTubeActivity.CaptionMode.Simple.ordinal
            val isEnglishSimpleBilingualMode = englishCaption != null && englishCaption == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal
            // This is true only when the fragment's language is 1 and the stored caption mode
            // matches the ordinal of Simple or SimpleBilingual.
            val isChineseSimple = isEnglishMode && (isEnglishSimpleMode || isEnglishSimpleBilingualMode)

            fragment.apply {

                this.isChineseSimple = isChineseSimple
                sort = 0
                list.clear()
                allList.clear()
                list.addAll(arg.result.list)
                allList.addAll(arg.result.list) // 另存一個單字列表

                val toBeTranslatedMap = mutableMapOf<Int, String>() // 儲存需要翻譯的單字
                val resultMapTemp = mutableMapOf<Int, String>() // 暫存翻譯好的結果

                // 確認是否有需要翻譯的單字
                list.forEachIndexed { index, s ->
                    if (s.translated.isEmpty()) { // key 為所在的 index
                        toBeTranslatedMap[index] = s.vocabulary
                    }
                }

                val result = StudyVocabularyListRes.Result("",
                    sort,
                    language,
                    "",
                    translatedLanguage,
                    list.toTypedArray())

                val test = StudyVocabularyListRes(result)
                // The record is saved before any translation runs, with sort already reset to 0.
                DataManager.getInstance().setVocabularyRecord(language, test, ArrayList())

                if (toBeTranslatedMap.isNotEmpty()) { // 有需要翻譯的單字 (一次 50 個單字)
                    DialogManager.getInstance().showLoading(mActivity as Activity)
                    toBeTranslatedMap.doRecursionTranslation(mActivity as AppCompatActivity, translatedLanguage, resultMapTemp, 50) { //每次遞迴翻譯 50 個單字
                        TranslationDoneCallback(this@UpdateRunnable, resultMapTemp, result.list).invoke()
                    }
                } else {
                    // With nothing to translate, allList is refilled from list and setSort(0) runs
                    // right away rather than after the translation callback.
                    allList.clear()
                    allList.addAll(list)
                    setSort(0)
                }
            }
        }
    }
}
