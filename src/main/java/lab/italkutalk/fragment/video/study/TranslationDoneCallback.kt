package lab.italkutalk.fragment.video.study

import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularyTranslatedReq
import lab.italkutalk.data.study.Translated
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

/**
 * 翻譯單字回傳，寫進單字陣列並執行排序
 */

class TranslationDoneCallback(private val runnable: UpdateRunnable, private val resultMap: Map<Int, String>, private val items: Array<StudyVocabularyListRes.List>) : () -> Unit {
    /**
     * Keys of resultMap are indices into items, the list as it was when they were collected (a
     * stored answer that comes later reshuffles fragment.list).
     */
    override fun invoke() {
        val list = ArrayList<Translated>()

        // 上傳翻譯好的資料
        for (s in resultMap.entries) {
            val k = s.key
            val v = s.value

            items[k].translated = v
            val vocabularyID = items[k].vocabularyID

            list.add(Translated(vocabularyID, v))
        }

        val test = StudyVocabularyTranslatedReq(list.toTypedArray())
        DataManager.getInstance().doStudyVocabularyTranslated(test)

        // allList is rebuilt from list so it carries the new translations, then sorted with mode 0
        // on the UI thread.
        runnable.fragment.mActivity.runOnUiThread {
            DialogManager.getInstance().cancelLoading()
            runnable.fragment.allList.clear()
            runnable.fragment.allList.addAll(items)
            runnable.fragment.setSort(0)
        }
    }
}
