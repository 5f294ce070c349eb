/*
 * Keeps the shared rate holder and its label in step with the seek bar, rounding down to steps of
 * 10 with a floor of 10.
 */
package lab.italkutalk.fragment.video.study

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PracticeVoiceSpeedRateChangeListener(
    private val speakRate: Ref.IntRef,
    private val sb_rate: SeekBar,
    private val tv_rate: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        // For example, progress 57 becomes 50 and the label shows "0.5"; progress 7 becomes 0, so
        // the rate is clamped to 10, the bar moved to 10 and the label shows "0.1".
        speakRate.element = progress / 10 * 10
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
