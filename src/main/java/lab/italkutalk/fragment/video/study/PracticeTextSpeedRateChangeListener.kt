/*
 * Mirrors seek bar moves into the shared rate box and its label.
 */
package lab.italkutalk.fragment.video.study

import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

class PracticeTextSpeedRateChangeListener(private val speakRate: Ref.IntRef, private val sbRate: SeekBar, private val tvRate: TextView): SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Integer division floors to steps of ten, so progress 57 gives 50 (0.5). Progress 4 gives
        // 0, which is lifted to 10 and pushed back onto the bar.
        speakRate.element = (progress/10)*10
        if(speakRate.element < 10){
            speakRate.element = 10
            sbRate.progress = 10
        }
        tvRate.text = (speakRate.element.toFloat()/100).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

}
