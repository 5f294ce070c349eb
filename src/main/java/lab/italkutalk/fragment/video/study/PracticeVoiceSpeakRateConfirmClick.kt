/*
 * Applies the speed and language dialog. The integer rate is divided by 100, so 80 becomes 0.8,
 * and that value is both sent to the server and written to the local preference that onSpeak
 * reads.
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

internal class PracticeVoiceSpeakRateConfirmClick(
    private val speakRate: Ref.IntRef,
    private val sp_language: Spinner,
    private val fragment: PracticeVoiceFragment
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        DialogManager.getInstance().cancelDialog()
        DataManager.getInstance()
            .doStudySpeakRate(StudySpeakRateReq(speakRate.element.toDouble() / 100))
        DataManager.getInstance().sp?.speakRate = speakRate.element.toFloat() / 100
        val selected = sp_language.selectedItemPosition
        // Only a changed language selection is stored, shows the loading dialog and requests
        // vocabulary for it; an unchanged selection triggers no request.
        if (fragment.translatedLanguage != selected) {
            fragment.translatedLanguage = selected
            DialogManager.getInstance().showLoading(fragment.mActivity)
            DataManager.getInstance().doStudyVocabularyLanguage(
                StudyVocabularyLanguageReq(Method.changeLanguageToServerList(selected))
            )
        }
    }
}
