package lab.italkutalk.fragment.video.study

import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularyTranslatedReq
import lab.italkutalk.data.study.Translated
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

class UpdateTranslationsAction(private val owner: VocabularyListUpdateRunnable, private val items: Array<StudyVocabularyListRes.List>) : () -> Unit {

    override fun invoke() {

        val translateds = ArrayList<Translated>()
        // resultMap keys are indexes into items, the list as it was when they were collected (a
        // stored answer that comes later replaces list). Each translation is stored on the item
        // and also queued for the server under its vocabularyID.
        for ((i, v) in owner.fragment.resultMap) {
            items[i].translated = v

            val id = items[i].vocabularyID
            translateds.add(
                Translated(
                    id,
                    v
                )
            )
        }

        val request = StudyVocabularyTranslatedReq(translateds.toTypedArray())
        DataManager.getInstance().doStudyVocabularyTranslated(request)

        // The cached record mirrors the current sort, language, keyword and updated list, with an
        // empty first field.
        val serverListReq = StudyVocabularyListRes(
            StudyVocabularyListRes.Result(
                "",
                owner.fragment.sort,
                owner.fragment.language,
                owner.fragment.keyword,
                owner.fragment.translatedLanguage,
                items
            )
        )
        val dataManager = DataManager.getInstance()
        dataManager.setVocabularyRecord(owner.fragment.language, serverListReq, owner.fragment.resultList)

        // UI changes are posted to the main thread. The loading dialog closes and the adapter
        // refreshes only after the record is saved.
        owner.fragment.mActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // Update UI with result when translation is done for all items
                DialogManager.getInstance().cancelLoading()
                owner.fragment.adapter.notifyDataSetChanged()
            }
        })
    }
}
