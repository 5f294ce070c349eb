/*
 * Scrolls the owner fragment's listView back to its first row when run; requireView throws if the
 * fragment has no view.
 */
package lab.italkutalk.fragment.video.study

import android.widget.ListView
import lab.italkutalk.R

class ScrollToTopRunnable(
    private val owner: VocabularyListUpdateRunnable
) : Runnable {

    override fun run() {
        owner.fragment.requireView().findViewById<ListView>(R.id.listView)?.setSelection(0)
    }
}
