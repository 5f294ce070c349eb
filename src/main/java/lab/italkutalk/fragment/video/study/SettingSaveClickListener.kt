/*
 * Applies the settings dialog on save. It closes the dialog and reads the spinner's selected
 * position as the language. In mode 0 only, it sends and stores the speaking rate and, if the
 * language changed, shows loading and sends the new vocabulary language. In every mode it then
 * updates the fragment's target language, translatedLanguage and outputLanguageCode, and clicks
 * tv_query to rerun the query.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.data.study.StudyVocabularyLanguageReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

class SettingSaveClickListener(
    private val spinner: Spinner, private val speakRate: Ref.IntRef,
    private val fragment: DictionaryFragment, private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        DialogManager.getInstance().cancelDialog()

        val language = spinner.selectedItemPosition

        if (mode == 0) {
            // speakRate is an IntRef shared with the dialog. For example, an element of 75 is sent
            // and stored as 0.75.
            DataManager.getInstance().doStudySpeakRate(StudySpeakRateReq(speakRate.element.toDouble() / 100))
            DataManager.getInstance().sp?.speakRate = speakRate.element.toFloat() / 100
            // This comparison must run before translatedLanguage is overwritten below, or a change
            // would never be detected.
            if (fragment.translatedLanguage != language) {
                DialogManager.getInstance().showLoading(fragment.mActivity)

                DataManager.getInstance().doStudyVocabularyLanguage(
                    StudyVocabularyLanguageReq(Method.changeLanguageToServerList(language))
                )
            }
        }
        fragment.setTargetLanguage(language)
        fragment.translatedLanguage = language
        fragment.outputLanguageCode = Method.getTranslationISO(language)

        // 觸發查詢點擊
        fragment.requireView().findViewById<TextView>(R.id.tv_query)?.performClick()
    }
}
