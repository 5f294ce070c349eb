/*
 * Moves videoPosition forward by one and refreshes sample and translation, stopping at the last
 * combined entry.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

internal class VideoNextClickListener(private val runnable: RelatedSentenceRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        // For example, with 3 server and 2 youglish entries, positions run 0–4, so a click at 4 is
        // ignored.
        if (runnable.fragment.videoPosition + 1 < runnable.fragment.list.size + runnable.fragment.youglishList.size) {
            runnable.fragment.videoPosition++
            runnable.fragment.setSample()
            runnable.fragment.setTranslation()
        }
    }
}
