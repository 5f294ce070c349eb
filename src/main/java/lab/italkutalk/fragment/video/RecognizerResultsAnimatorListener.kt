/*
 * Per-frame animator listener that writes the current Int value to the fragment's rate text and
 * progress bar.
 */
package lab.italkutalk.fragment.video

import android.animation.ValueAnimator
import android.widget.ProgressBar
import android.widget.TextView
import lab.italkutalk.R

internal class RecognizerResultsAnimatorListener(private val listener: RecognizerListener) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Int
        // %% prints a literal percent sign, so 73 shows as "73 %".
        listener.fragment.view!!.findViewById<TextView>(R.id.tv_rate)?.text = String.format("%s %%", value)
        listener.fragment.view!!.findViewById<ProgressBar>(R.id.pb_rate)?.progress = value
    }

}
