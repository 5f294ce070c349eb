/*
 * Applies the chosen speaking rate: it closes the dialog, then sends the rate through DataManager
 * and writes it to sp.
 */
package lab.italkutalk.fragment.video

import android.view.View
import kotlin.jvm.internal.Ref
import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

internal class RateConfirmListener(private val speakRate: Ref.IntRef) : View.OnClickListener {

    override fun onClick(view: View) {
        DialogManager.getInstance().cancelDialog()

        // speakRate holds hundredths, so 80 becomes 0.8 in both places.
        DataManager.getInstance().doStudySpeakRate(StudySpeakRateReq(speakRate.element.toDouble() / 100))
        DataManager.getInstance().sp?.speakRate = speakRate.element.toFloat() / 100
    }
}
