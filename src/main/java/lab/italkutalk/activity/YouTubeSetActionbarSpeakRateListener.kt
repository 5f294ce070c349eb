/*
 * Tracks the speed seek bar and keeps the chosen rate in the IntRef shared with the confirm
 * listener.
 */
package lab.italkutalk.activity

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class YouTubeSetActionbarSpeakRateListener(private val speakRate: Ref.IntRef, private val sbRate: SeekBar, private val tvRate: TextView) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Rounds down to steps of 10 with a floor of 10: progress 57 gives 50 and the label 0.5,
        // while progress 5 gives 10 and moves the bar to 10. Moving the bar calls back here with
        // 10, which leaves the value unchanged.
        speakRate.element = (progress / 10) * 10
        if (speakRate.element < 10) {
            speakRate.element = 10
            sbRate.progress = 10
        }
        tvRate.text = (speakRate.element.toFloat() / 100.0f).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // nothing
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // nothing
    }

}
