/*
 * Turns seek bar progress into a speaking rate. It updates the shared IntRef and shows the rate as
 * a fraction of 100.
 */
package lab.italkutalk.fragment.video.study

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SpeakRateSeekBarListener(
    private val speakRate: Ref.IntRef,
    private val sbRate: SeekBar,
    private val tvRate: TextView
) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Snap to steps of 10, with 10 as the lowest rate
        speakRate.element = (progress / 10) * 10
        // Progress 7 snaps to 0 and is raised to 10. Setting the progress calls this method again,
        // and the label then reads "0.1".
        if (speakRate.element < 10) {
            speakRate.element = 10
            sbRate.progress = 10
        }
        // Progress 57 is stored as 50 and shown as "0.5".
        val result = (speakRate.element).toFloat() / 100
        tvRate.text = result.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
