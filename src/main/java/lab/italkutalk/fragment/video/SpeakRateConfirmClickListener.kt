/*
 * Applies a speech rate chosen in a dialog by closing the dialog, sending the rate to DataManager,
 * and saving it in sp when sp exists.
 */
package lab.italkutalk.fragment.video

import android.view.View
import kotlin.jvm.internal.Ref
import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

internal class SpeakRateConfirmClickListener(private val speakRate: Ref.IntRef) : View.OnClickListener {
    override fun onClick(view: View?) {
        DialogManager.getInstance().cancelDialog()
        // speakRate holds a percentage, so 50 is sent as 0.5, and the same 0.5 is stored as a
        // float.
        DataManager.getInstance().doStudySpeakRate(StudySpeakRateReq(speakRate.element.toDouble() / 100))
        DataManager.getInstance().sp
                ?.speakRate = speakRate.element.toFloat() / 100
    }
}
