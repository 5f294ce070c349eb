/*
 * Marks the fragment's speech position as the adapter's panel row for one refresh, then resets it.
 */
package lab.italkutalk.fragment.video.study

import android.widget.ListView

import lab.italkutalk.R

class SpeechPanelRunnable(private val fragment: VocabularyListFragment): Runnable {
    override fun run() {
        val oriPosition: Int = fragment.speechPosition
        fragment.adapter.setPanelPosition(oriPosition)
        fragment.adapter.notifyDataSetChanged()
        // Posting defers the reset to the list view's message queue, after the refresh request
        // above.
        fragment.requireView().findViewById<ListView?>(R.id.listView)?.post {
            fragment.adapter.setPanelPosition(-1)
        }
    }
}
