/*
 * Takes the server's vocabulary list for the text practice screen: it resets the fragment's lists
 * and sort, records the list in DataManager, and translates the words that have no translation yet
 * before sorting. Untranslated words go to doRecursionTranslation, whose callback writes the
 * translations into the recorded result and sends them with doStudyVocabularyTranslated. It then
 * closes the loading dialog and refills allList on the UI thread. The fragment's language,
 * translatedLanguage and mActivity must be set before run.
 */
package lab.italkutalk.fragment.video.study

import androidx.appcompat.app.AppCompatActivity

import kotlin.collections.ArrayList

import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularyTranslatedReq
import lab.italkutalk.data.study.Translated
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.doRecursionTranslation

internal class PracticeTextUpdateRunnable(private val fragment: PracticeTextFragment, private val arg: Any) :
    Runnable {
    override fun run() {
        // arg must be a StudyVocabularyListRes; any other type makes the cast throw.
        val res = arg as StudyVocabularyListRes
        if (res.status == 0 && res.result != null) {
            val data = res.result
            val captionMode = DataManager.getInstance().sp?.getVideoCaptionMode("zh-tw", 3)
            val isChinese = fragment.language == 1
            val isSimpleChinese = captionMode == YouTubeActivity.CaptionMode.Simple.ordinal || captionMode == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal
            // Simplified script applies only when the practice language is 1 and the zh-tw caption
            // mode is Simple or SimpleBilingual.
            fragment.isChineseSimple = isChinese && isSimpleChinese
            fragment.sort = 0
            fragment.list.clear()
            fragment.allList.clear()
            fragment.list.addAll(data.list)
            fragment.allList.addAll(data.list)
            // Vocabulary without a translation yet, keyed by its position in the list
            val translation = LinkedHashMap<Int, String>()
            // doRecursionTranslation fills this under the same index keys. The callback uses those
            // keys to write back into result.list, the list as it is here (a stored answer that
            // comes later reshuffles fragment.list).
            val translated = LinkedHashMap<Int, String>()
            // Example: words a (translated "x"), b ("") and c ("") give translation {1: b, 2: c}.
            fragment.list.forEachIndexed { i, word ->
                if (word.translated.isEmpty()) translation[i] = word.vocabulary
            }
            val result = StudyVocabularyListRes.Result("", fragment.sort, fragment.language, "", fragment.translatedLanguage, fragment.list.toTypedArray())
            DataManager.getInstance().setVocabularyRecord(fragment.language, StudyVocabularyListRes(result), ArrayList())
            // With nothing to translate, allList is refilled and sorted at once, with no loading
            // dialog.
            if (translation.isEmpty()) {
                fragment.allList.clear()
                fragment.allList.addAll(fragment.list)
                fragment.setSort(0)
            } else {
                DialogManager.getInstance().showLoading(fragment.mActivity)
                doRecursionTranslation(translation, fragment.mActivity as AppCompatActivity, fragment.translatedLanguage, translated, 50, 0) {
                    val req = StudyVocabularyTranslatedReq(translated.entries.map {
                        val index = it.key
                        // result.list holds the same word objects as fragment.list, so setting
                        // translated here updates those words too.
                        result.list[index].translated = it.value
                        Translated(result.list[index].vocabularyID, it.value)
                    }.toTypedArray())
                    DataManager.getInstance().doStudyVocabularyTranslated(req)
                    // The loading dialog and the lists are changed only on the UI thread.
                    fragment.mActivity.runOnUiThread {
                        DialogManager.getInstance().cancelLoading()
                        fragment.allList.clear()
                        fragment.allList.addAll(result.list)
                        fragment.setSort(0)
                    }
                }
            }
        }
    }
}
