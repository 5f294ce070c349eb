/*
 * Closes the speed dialog, then saves the chosen rate as a fraction both on the server and in
 * local preferences; for example, 80 becomes 0.8.
 */
package lab.italkutalk.activity

import android.view.View
import kotlin.jvm.internal.Ref
import lab.italkutalk.data.study.StudySpeakRateReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

class YouTubeSetActionbarConfirmListener(private val speakRate: Ref.IntRef): View.OnClickListener {
    override fun onClick(view: View?) {
        DialogManager.getInstance().cancelDialog()
        DataManager.getInstance().doStudySpeakRate(StudySpeakRateReq(speakRate.element.toDouble() / 100.0))
        DataManager.getInstance().sp?.speakRate = speakRate.element.toFloat() / 100.0f
    }
}
