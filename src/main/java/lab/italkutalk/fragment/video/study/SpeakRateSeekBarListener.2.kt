package lab.italkutalk.fragment.video.study

import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

class SpeakRateSeekBarListener(
        private val speakRate: Ref.IntRef,
        private val sbRate: SeekBar,
        private val tvRate: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Rounds down to a step of 10. For example, 47 becomes 40 and is shown as 0.4.
        speakRate.element = progress / 10 * 10
        // The lowest rate is 10 (0.1). Setting progress calls this method again with 10.
        if (speakRate.element < 10) {
            speakRate.element = 10
            sbRate.progress = 10
        }
        tvRate.text = (speakRate.element.toFloat() / 100).toString()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
