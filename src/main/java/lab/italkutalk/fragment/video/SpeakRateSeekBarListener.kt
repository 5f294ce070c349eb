/*
 * Keeps a shared speech-rate percentage in step with a seek bar and shows it as a fraction in a
 * text view. The IntRef is shared, so other code that holds it sees each new value.
 */
package lab.italkutalk.fragment.video

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SpeakRateSeekBarListener(private val speakRate: Ref.IntRef
                               , private val sb_rate: SeekBar
                               , private val tv_rate: TextView)
    : SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Snap to steps of 10, with 10 as the lowest rate
        speakRate.element = progress / 10 * 10

        // For example, progress 57 gives 50 and shows 0.5. Progress 7 gives 0, so both the rate
        // and the bar are raised to 10 and 0.1 is shown.
        if (speakRate.element < 10) {
            speakRate.element = 10
            sb_rate.progress = 10
        }

        tv_rate.text = (speakRate.element.toFloat() / 100).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
