/*
 * Moves videoPosition back by one and refreshes sample and translation; a click at position 0 is
 * ignored.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

internal class VideoPreviousClickListener(private val runnable: RelatedSentenceRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        if (runnable.fragment.videoPosition > 0) {
            runnable.fragment.videoPosition--
            runnable.fragment.setSample()
            runnable.fragment.setTranslation()
        }
    }
}
