/*
 * Opens the settings dialog for the practice list, where a seek bar sets the speech rate and a
 * spinner picks the translation language. The rate lives in a shared Ref.IntRef box. This click
 * seeds it from the stored speakRate, PracticeTextSpeedRateChangeListener rewrites it as the bar
 * moves, and PracticeTextSettingsConfirmClick reads it on confirm. Nothing is saved before
 * confirm; cancel only closes the dialog.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

class PracticeTextSettingsClick(val fragment: PracticeTextFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        val dialogView = DialogManager.getInstance().showCustom(fragment.mActivity, R.layout.dialog_voc_setting)
        if(dialogView != null){
            val seekBackSpeed: SeekBar = dialogView.findViewById(R.id.sb_rate)
            val tvRate: TextView = dialogView.findViewById(R.id.tv_rate)
            val languageSpinner: Spinner = dialogView.findViewById(R.id.sp_language)
            val tvUpdate: TextView = dialogView.findViewById(R.id.btn_confirm)
            val tvCancel: TextView = dialogView.findViewById(R.id.btn_cancel)
            languageSpinner.adapter = ArrayAdapter<String>(fragment.mActivity, R.layout.item_textview3, fragment.languages)
            languageSpinner.setSelection(fragment.translatedLanguage)
            // 設定速度
            val audioSpeed: Float = DataManager.getInstance().sp?.speakRate ?: 0.1F
            // Progress is the rate times 100, so a stored 0.5 becomes 50 and shows as "0.5". A
            // missing preferences object falls back to 0.1, and a stored 0 is raised to the
            // minimum of 10.
            val speakRate = Ref.IntRef()
            speakRate.element = if(audioSpeed == 0F) {
                10
            } else {
                (audioSpeed*100).toInt()
            }
            seekBackSpeed.progress = speakRate.element
            tvRate.text = (speakRate.element.toFloat()/100).toString()
            seekBackSpeed.setOnSeekBarChangeListener(PracticeTextSpeedRateChangeListener(speakRate, seekBackSpeed, tvRate))
            tvUpdate.setOnClickListener(PracticeTextSettingsConfirmClick(speakRate, languageSpinner, this))
            tvCancel.setOnClickListener(PracticeTextSpeedCancelClick)
        }
    }
}
