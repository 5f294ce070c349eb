/*
 * Confirms the speech settings dialog. It closes the dialog, sends the speak rate to the server
 * and stores it locally, collapses any expanded row and ends keyword search. It requests a new
 * translation language only if the spinner choice has changed.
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

internal class SpeakRateConfirmListener(
        private val speakRate: Ref.IntRef,
        private val spLanguage: Spinner,
        private val fragment: VocabularyListFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
        // speakRate holds a percentage: 80 becomes 0.8 in the request and 0.8f in sp, and the
        // local store is skipped when sp is null.
        DataManager.getInstance().doStudySpeakRate(StudySpeakRateReq(speakRate.element.toDouble() / 100))
        DataManager.getInstance().sp?.speakRate = speakRate.element.toFloat() / 100

        // An expandPosition of -1 means no row is expanded, so there is nothing to collapse.
        if (fragment.expandPosition != -1) {
            // 展開中の項目を閉じる
            fragment.setCaptionPanelView(fragment.expandPosition, false)
        }
        fragment.closeKeywordSearch()

        val newLanguage = spLanguage.selectedItemPosition
        // The spinner position is compared as is, but it is converted with
        // changeLanguageToServerList before it is sent.
        if (fragment.translatedLanguage != newLanguage) {
            DialogManager.getInstance().showLoading(fragment.mActivity)
            DataManager.getInstance().doStudyVocabularyLanguage(
                StudyVocabularyLanguageReq(Method.changeLanguageToServerList(newLanguage))
            )
        }
    }
}
