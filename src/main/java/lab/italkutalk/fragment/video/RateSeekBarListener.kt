/*
 * Snaps seek-bar progress into the shared speakRate and shows it as a decimal rate.
 */
package lab.italkutalk.fragment.video

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RateSeekBarListener(private val speakRate: Ref.IntRef, private val sb_rate: SeekBar, private val tv_rate: TextView) : SeekBar.OnSeekBarChangeListener {


    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Integer division floors the value to tens: progress 57 gives 50, which is shown as 0.5.
        speakRate.element = progress / 10 * 10
        if (speakRate.element < 10) {
            speakRate.element = 10
            // Setting progress to 10 re-enters onProgressChanged, which then yields 10, so the
            // floor is 10 (0.1).
            sb_rate.progress = 10
        }

        tv_rate.text = (speakRate.element.toFloat() / 100).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // no doing
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // no doing
    }
}
