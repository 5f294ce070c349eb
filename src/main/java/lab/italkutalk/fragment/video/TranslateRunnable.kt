/*
 * Translates the search listener's selected text. When the result arrives, it shows the
 * translation, hides the hint and stores the text as the last search in both the listener and the
 * fragment. It then resets the collection icon, asks the server whether the text is already
 * collected and simulates a click on that icon.
 */
package lab.italkutalk.fragment.video

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyCollectionCheckReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.getTranslation

internal class TranslateRunnable(
    private val searchListener: SearchClickListener,
    private val translationLanguage: String
) : Runnable {
    override fun run() {
        getTranslation(
            searchListener.contentSelect.element,
            searchListener.outer.fragment.mActivity as AppCompatActivity,
            translationLanguage,
            searchListener.outer.fragment.mainCaptionLanguage
        ) {
            searchListener.outer.group_result.visibility = View.VISIBLE
            searchListener.outer.tv_hint.visibility = View.GONE
            searchListener.outer.tv_result.text = it.translatedText
            searchListener.lastSearch.element = searchListener.contentSelect.element
            searchListener.outer.fragment.lastSearchDialogSave = searchListener.lastSearch.element
            searchListener.translate.element = it.translatedText
            searchListener.outer.fragment.img_collection.setImageResource(R.drawable.voc_collection_before)
            // The source language detected by the translation picks the server language index. For
            // index 1 the text is converted to Traditional before the collection check, so it
            // matches the stored form.
            val language = Method.changeLanguageToServerList(Method.getTranslationCode(it.sourceLanguage))
            var select = searchListener.contentSelect.element
            if (language == 1) {
                select = ZhConverterUtil.toTraditional(select)
            }
            val checkCollection = StudyCollectionCheckReq(language, select)
            DataManager.getInstance().doStudyCollectionCheck(checkCollection)
            searchListener.outer.fragment.img_collection.performClick()
        }
    }
}
