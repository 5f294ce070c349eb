/*
 * Applies the settings dialog on confirm. It closes the dialog, sends the chosen rate to the
 * server and stores it locally. Only if the spinner position differs from the fragment's current
 * language does it record the new index, show a loading dialog and request the vocabulary in that
 * language.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.Spinner

import kotlin.jvm.internal.Ref

import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.data.study.StudyVocabularyLanguageReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

class PracticeTextSettingsConfirmClick(private val speakRate: Ref.IntRef, private val languageSpinner: Spinner, private val outer: PracticeTextSettingsClick): View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
        // The box holds hundredths, so progress 80 is sent as 0.8.
        DataManager.getInstance().doStudySpeakRate(
            StudySpeakRateReq(
                speakRate.element.toDouble()/100
            )
        )
        DataManager.getInstance().sp?.speakRate = speakRate.element.toFloat()/100
        // 語言設定
        val position = languageSpinner.selectedItemPosition
        if(outer.fragment.translatedLanguage != position){
            outer.fragment.translatedLanguage = position
            DialogManager.getInstance().showLoading(outer.fragment.mActivity)
            DataManager.getInstance().doStudyVocabularyLanguage(
                StudyVocabularyLanguageReq(
                    Method.changeLanguageToServerList(position)
                )
            )
        }
    }
}
