package lab.italkutalk.helper

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/** Blinks the view between alpha from and to until called with start = false; a view that isn't there is skipped. */
fun View?.alphaAnimation(start: Boolean, from: Float = 1f, to: Float = 0.3f, duration: Long = 1250) {
    if (this == null) return
    if (!start) {
        clearAnimation()
        return
    }
    startAnimation(AlphaAnimation(from, to).also {
        it.duration = duration
        it.repeatMode = Animation.REVERSE
        it.repeatCount = Animation.INFINITE
    })
}

fun alphaAnimation(view: View?, start: Boolean) = view.alphaAnimation(start)
