/*
 * Shows the voice-settings dialog on click and wires its controls to the saved settings. The
 * language spinner is filled from fragment.languages, with fragment.translatedLanguage selected.
 * The stored speak rate is turned into hundredths in one IntRef, which both the seek bar listener
 * and the confirm listener on tv_voice_reduce receive. tv_voice_reset gets
 * PracticeVoiceSpeedCancelClick.
 */
package lab.italkutalk.fragment.video.study

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

class SetActionBarClickListener(private val fragment: PracticeVoiceFragment) : View.OnClickListener {

    override fun onClick(v: View?) {

        val view = DialogManager.getInstance().showCustom(fragment.mActivity as Activity, R.layout.dialog_voc_setting)

        // If showCustom returns null, no views are looked up or wired, and the click does nothing
        // more.
        view?.apply {

            val seekBar = view.findViewById<SeekBar>(R.id.sb_voice)
            val textView = view.findViewById<TextView>(R.id.tv_voice_speed)
            val spLanguage: Spinner = view.findViewById(R.id.sp_language)
            val tvVoiceReduce: TextView = view.findViewById(R.id.tv_voice_reduce)
            val tvVoiceReset: TextView = view.findViewById(R.id.tv_voice_reset)

            spLanguage.adapter = ArrayAdapter( fragment.mActivity as Context, R.layout.item_textview3, fragment.languages)
            spLanguage.setSelection(fragment.translatedLanguage)

            // A missing sp gives 0.1, and a stored 0 ends up the same way, as 10 hundredths below.
            val speakRate: Float = DataManager.getInstance().sp?.speakRate ?: 0.1F
            // Shared with the seek bar and save listeners, which read and update it
            val rate = Ref.IntRef()

            if (speakRate == 0F) {
                rate.element = 10
            } else {
                // Truncates toward zero into hundredths; for example 0.75 becomes 75, and the
                // label then shows 0.75.
                rate.element = (speakRate * 100).toInt()
            }

            seekBar.progress = rate.element

            textView.text = (rate.element.toFloat() / 100).toString()

            seekBar.setOnSeekBarChangeListener(PracticeVoiceSpeedRateChangeListener(rate, seekBar, textView))
            tvVoiceReduce.setOnClickListener(PracticeVoiceSpeakRateConfirmClick(rate, spLanguage, fragment))
            tvVoiceReset.setOnClickListener(PracticeVoiceSpeedCancelClick)
        }
    }
}
